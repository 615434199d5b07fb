/*
 * Supplies the pages of the dashboard's view pager and the icon for its page indicator. The page
 * count comes from the length of TAB_ICONS. getItem creates a fragment for a position when the
 * pager base class asks for one.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.DashboardFragment;
import com.normefen.apps.edyn.fragments.GardenPlantsFragment;
import com.normefen.apps.edyn.fragments.MenuFragment;
import com.normefen.apps.edyn.fragments.TimelineFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class DashboardFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private static final String TAG = DashboardFragmentAdapter.class.getSimpleName() + " [EDYN] ";
    /**
     * Holds the single page-indicator drawable that getIconResId returns for every page.
     */
    private static final int[] ICONS = new int[] {
            R.drawable.dashboard_page_indicator,
    };
    /**
     * The length of this array sets the number of pages, and its order matches the dashboard,
     * plants and menu fragments built in getItem.
     */
    private static final int[] TAB_ICONS = new int[] {
            R.drawable.tab_dashboard_selector,
            R.drawable.tab_plants_selector,
            R.drawable.tab_menu_selector
    };

    public DashboardFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return TAB_ICONS.length;
    }

    @Override
    public int getIconResId(int index) {
        return ICONS[0];
    }

    @Override
    public Fragment getItem(int position) {
        // Any position the switch does not match returns null.
        Fragment f = null;
        switch (position) {
            case 0:
                f = new DashboardFragment();
                break;
            case 1:
                f = new GardenPlantsFragment();
                break;
            case 2:
                f = new MenuFragment();
                break;
            case 3:
                f = new TimelineFragment();
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the tab's drawable resource id written as decimal text, so an id of 42
        // would give the title "42".
        return "" + TAB_ICONS[position];
    }
}
