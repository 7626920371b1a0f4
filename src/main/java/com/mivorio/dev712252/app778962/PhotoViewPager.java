package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the photo viewer.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * Saved page state; the activity clears it once a page is selected.
     */
    public Object pageState;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPage(int position, boolean smooth) {
        // With smooth true the pager scrolls to the page; with false it jumps there without
        // animation.
        setCurrentItem(position, smooth);
    }
}
