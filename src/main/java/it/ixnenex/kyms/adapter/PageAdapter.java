/*
 * Serves a fixed array of ready-made views to a ViewPager, adding a page to the container when it
 * is instantiated and removing it when it is destroyed. Each page view is its own key, so
 * isViewFromObject is an identity check. Titles are read from a second array by the same index, so
 * it must be at least as long as pages.
 */
package it.ixnenex.kyms.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PageAdapter extends PagerAdapter {

  private final android.view.ViewGroup.LayoutParams params; 
  private View[] pages;
  private CharSequence[] titles;

  public PageAdapter(final View[] pages, final CharSequence[] titles) {
    this.params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.pages = pages;
    this.titles = titles;
  }
  
  @Override
  public int getCount() {
    return pages.length;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    container.addView(pages[position], params);
    return pages[position];
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
  
  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

}
