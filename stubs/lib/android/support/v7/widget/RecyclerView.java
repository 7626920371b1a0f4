// Stand-in for the support library's android.support.v7.widget.RecyclerView: a FrameLayout that
// hosts a framework GridView (one column for LinearLayoutManager, spanCount for
// GridLayoutManager). The Adapter is wrapped in a BaseAdapter that creates and binds ViewHolders;
// each item view sits in a cell padded by the ItemDecoration offsets.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real RecyclerView, each item view's parent here is a padded cell inside a framework
 * GridView rather than the RecyclerView itself, and decoration offsets become that cell's padding
 * instead of space the RecyclerView lays out.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (view != null) {
                view.bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Returns the last bound position even after notifyDataSetChanged, where the real class
         * returns NO_POSITION until the next layout.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView view;

        int columns() {
            return 1;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Passed to the decorations (the app reads nothing from it). */
    public static class State {
    }

    /** A grid entry: holds one ViewHolder's item view, padded by the decorations. */
    private final class Cell extends FrameLayout {
        final ViewHolder holder;

        Cell(ViewHolder holder) {
            super(RecyclerView.this.getContext());
            this.holder = holder;
            addView(holder.itemView);
        }
    }

    final GridView grid;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    final BaseAdapter bridge = new BaseAdapter() {
        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = convertView instanceof Cell ? (Cell) convertView : null;
            if (cell == null) {
                cell = new Cell(adapter.onCreateViewHolder(RecyclerView.this, 0));
            }
            cell.holder.position = position;
            adapter.onBindViewHolder(cell.holder, position);
            final Rect offsets = new Rect();
            final Rect sum = new Rect();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, cell.holder.itemView, RecyclerView.this, state);
                sum.set(sum.left + offsets.left, sum.top + offsets.top, sum.right + offsets.right, sum.bottom + offsets.bottom);
            }
            cell.setPadding(sum.left, sum.top, sum.right, sum.bottom);
            return cell;
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new GridView(context);
        grid.setNumColumns(1);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.view = null;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.view = this;
        }
        grid.setAdapter(adapter == null ? null : bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        // A null manager throws here, while the real class accepts null to detach the current one.
        layout.view = this;
        grid.setNumColumns(layout.columns());
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** The grid measures itself; nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {}

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        bridge.notifyDataSetChanged();
    }

    /** The bound holder shown for the position, null when that row is not laid out. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View child = grid.getChildAt(i);
            if (child instanceof Cell && ((Cell) child).holder.position == position) {
                return ((Cell) child).holder;
            }
        }
        return null;
    }
}
