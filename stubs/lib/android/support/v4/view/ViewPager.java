// Stand-in for the support library's android.support.v4.view.ViewPager: a FrameLayout that has
// the adapter instantiate the current page and its neighbours, shows only the current page's
// view and destroys pages that fall out of range. It takes its own size before it measures its
// pages and keeps its current item in its saved view state. Its
// OnPageChangeListener is told of the selected page and of the page scrolled into place (never
// of a scroll state). No swiping.
package android.support.v4.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }

    private final SparseArray<Object> pages = new SparseArray<>();
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    /** Pages kept on each side of the current one. */
    private static final int OFFSCREEN_LIMIT = 1;
    private boolean laidOut;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            for (int i = 0; i < pages.size(); i++) {
                adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
            }
            adapter.finishUpdate(this);
            pages.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The gap between pages shows only while swiping, which this pager does not do. */
    public void setPageMargin(int marginPixels) {}

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * smoothScroll is ignored here; the real pager animates the move to the page when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem && pages.size() > 0) {
            return;
        }
        currentItem = item;
        populate();
        if (listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrolled(item, 0f, 0);
        }
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        final int count = adapter.getCount();
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        for (int i = pages.size() - 1; i >= 0; i--) {
            final int position = pages.keyAt(i);
            if (position < currentItem - OFFSCREEN_LIMIT || position > currentItem + OFFSCREEN_LIMIT || position >= count) {
                adapter.destroyItem(this, position, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int p = Math.max(0, currentItem - OFFSCREEN_LIMIT); p <= Math.min(count - 1, currentItem + OFFSCREEN_LIMIT); p++) {
            if (pages.indexOfKey(p) < 0) {
                pages.put(p, adapter.instantiateItem(this, p));
            }
        }
        adapter.finishUpdate(this);
        showCurrentPage();
    }

    private void showCurrentPage() {
        final Object page = pages.get(currentItem);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setVisibility(page != null && adapter.isViewFromObject(child, page) ? VISIBLE : GONE);
        }
    }

    /** Page views arrive later than their objects (e.g. a fragment's view). */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (adapter != null) {
            showCurrentPage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentItem", currentItem);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        setCurrentItem(bundle.getInt("currentItem"), false);
    }

    /** Like the real pager, the first layout reports the current page as scrolled into place. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            laidOut = true;
            if (listener != null && adapter != null && adapter.getCount() > 0) {
                listener.onPageScrolled(currentItem, 0f, 0);
            }
        }
    }
}
