/*
 * Builds a row of tab views from a ViewPager's adapter and keeps their selected state in step with
 * the pager. setViewPager is the single entry point: it clears the old tabs and hooks a page
 * listener. That listener selects the matching child and forwards every event to an optional
 * outside listener. It then creates one equal-weight child per page. Tab type and background must
 * be set before setViewPager, because they are read only while the children are built. The outside
 * listener may be set at any time, since it is read on each event.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.common.Log;

/**
 * One tab per pager page, laid out evenly. Text tabs show the page title; Image tabs read the
 * title as a drawable id. The tab of the current page is selected.
 */
public class SlidingTabLayout extends LinearLayout {

    private static final String TAG = SlidingTabLayout.class.getSimpleName() + " [EDYN] ";

    public enum TabType { Text, Image }

    /**
     * Read only while tabs are built, so changing it later leaves existing children as they are.
     */
    private TabType mTabType = TabType.Text;
    /**
     * Zero means no background resource is applied to the tabs.
     */
    private int mTabViewBg;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabViewType(TabType tabType) {
        mTabType = tabType;
    }

    public void setTabViewBg(int drawableResId) {
        mTabViewBg = drawableResId;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        Log.d(TAG, " [setViewPager] ");
        removeAllViews();
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A child's index equals its page index, because setViewPager clears the layout
                // and then adds one child per page in adapter order.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setSelected(i == position);
                }
                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });

        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked tab's position in the layout is its page index, for the same reason
                // as in onPageSelected.
                mViewPager.setCurrentItem(indexOfChild(v));
            }
        };
        PagerAdapter adapter = mViewPager.getAdapter();
        // The pager must already have an adapter. Its count is read once, so pages added later get
        // no tab until setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            if (mTabType == TabType.Image) {
                ImageView imageView = new ImageView(getContext());
                // Image tabs expect each page title to be the decimal text of a drawable resource
                // id. A title that is not an integer makes parseInt throw NumberFormatException.
                imageView.setImageResource(Integer.parseInt(adapter.getPageTitle(i).toString()));
                tabView = imageView;
            } else {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setText(adapter.getPageTitle(i));
                tabView = textView;
            }
            if (mTabViewBg != 0) {
                tabView.setBackgroundResource(mTabViewBg);
            }
            tabView.setSelected(i == mViewPager.getCurrentItem());
            tabView.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 splits the row equally: three pages in a 300-pixel row give
            // 100 pixels each.
            addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
