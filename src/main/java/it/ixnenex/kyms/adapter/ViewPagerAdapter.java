/*
 * Serves a fixed array of prebuilt page views and titles to a ViewPager: each page is added to the
 * container when instantiated, used as its own key, and removed when destroyed. The page count
 * comes from pages, so titles needs at least as many entries.
 */
package it.ixnenex.kyms.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Simple adapter for the tab pages.
 */
public class ViewPagerAdapter extends android.support.v4.view.PagerAdapter
{
    private final ViewGroup.LayoutParams params;
    private CharSequence[] titles;
    private View[] pages;

    public ViewPagerAdapter(View[] pages, CharSequence[] titles)
    {
        super();

        // One layout params object fills the container for every page.
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public int getCount()
    {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Returning the view itself lets isViewFromObject match pages by identity.
        container.addView(pages[position], params);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }
}
