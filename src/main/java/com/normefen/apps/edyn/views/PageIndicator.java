package com.normefen.apps.edyn.views;

import android.support.v4.view.ViewPager;

/**
 * This interface is for a PageIndicator that is compatible with ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager with an initial page index.
     * @param view the ViewPager to bind to this PageIndicator
     * @param initialPosition the page index of the ViewPager
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Bind the indicator to a ViewPager
     * @param view the ViewPager to bind to this PageIndicator
     */
    void setViewPager(ViewPager view);
    
    /**
     * Set a custom page index.
     * @param item the index to set current page with
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     * @param listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    /**
     * Updated the PageIndicator
     */
    void notifyDataSetChanged();
}
