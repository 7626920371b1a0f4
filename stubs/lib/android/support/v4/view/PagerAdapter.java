// Stand-in for the support library's android.support.v4.view.PagerAdapter: supplies the pages
// of a ViewPager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void finishUpdate(ViewGroup container) {}

    public abstract boolean isViewFromObject(View view, Object object);
}
