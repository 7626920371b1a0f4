package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the photo viewer.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * The page last asked for through showPage; the activity clears it once a page is selected.
     */
    public Object pageState;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPage(int position, boolean smooth) {
        pageState = Integer.valueOf(position);
        setCurrentItem(position, smooth);
    }
}
