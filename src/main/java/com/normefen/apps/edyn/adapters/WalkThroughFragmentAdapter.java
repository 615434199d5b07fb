/*
 * Supplies a fixed three-page introduction to a ViewPager. Each page is a map of title, subtitle
 * and image resource ids that getItem passes to WalkThroughFragment.newInstance. It also meets the
 * viewpagerindicator IconPagerAdapter contract with one icon shared by every page, and gives each
 * page an empty title.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.WalkThroughFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalkThroughFragmentAdapter extends FragmentPagerAdapter  implements IconPagerAdapter {
    /**
     * Filled once in the constructor and never changed afterwards, so getCount() always returns 3.
     */
    private List<Map<String, Integer>> mDataList;

    /**
     * Holds a single icon, which getIconResId returns for any index.
     */
    private static final int[] ICONS = {
            R.drawable.dashboard_page_indicator
    };

    public WalkThroughFragmentAdapter(FragmentManager fm) {
        super(fm);
        mDataList = new ArrayList<>(3);
        Map<String, Integer> static0 = new HashMap<>();
        static0.put("titleId", R.string.WALKTHROUG_PAGE_0_TITLE);
        // The first page's map holds 0 for subtitle and image, and getItem passes those zeros on
        // unchanged.
        static0.put("subTitleId", 0);
        static0.put("imgId", 0);
        mDataList.add(static0);

        Map<String, Integer> static1 = new HashMap<>();
        static1.put("titleId", R.string.WALKTHROUG_PAGE_1_TITLE);
        static1.put("subTitleId", R.string.WALKTHROUG_PAGE_1_SUBTITLE);
        static1.put("imgId", R.drawable.walkthrough_sensor_1);
        mDataList.add(static1);

        Map<String, Integer> static2 = new HashMap<>();
        static2.put("titleId", R.string.WALKTHROUG_PAGE_2_TITLE);
        static2.put("subTitleId", R.string.WALKTHROUG_PAGE_2_SUBTITLE);
        static2.put("imgId", R.drawable.walkthrough_valve_1);
        mDataList.add(static2);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public int getIconResId(int index) {
        // every page uses the same indicator icon
        return ICONS[0];
    }


    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
        // each page map is read once per fragment it creates.
        Map<String, Integer> obj = mDataList.get(position);
        return WalkThroughFragment.newInstance(obj.get("titleId"), obj.get("subTitleId"), obj.get("imgId"));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
