// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: a single
// column in the RecyclerView's grid.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {}

    /**
     * Dropped before the manager is attached; the real one applies it at the next layout.
     */
    public void scrollToPosition(int position) {
        if (view != null) {
            view.grid.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (view != null) {
            final GridView grid = view.grid;
            for (int i = 0; i < grid.getChildCount(); i++) {
                final View child = grid.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= grid.getHeight()) {
                    return grid.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
