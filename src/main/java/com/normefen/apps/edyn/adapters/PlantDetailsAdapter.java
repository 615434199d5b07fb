/*
 * Supplies the three tabs of a plant-details pager, building a new fragment for each page and
 * titling each tab from a string resource. The titles are read once when the class loads, so the
 * application instance must already exist by then, and getCount follows the length of that array.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerMilestonesFragment;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerOverviewFragment;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerPlantingFragment;

public class PlantDetailsAdapter extends FragmentPagerAdapter {

    /**
     * Evaluated once at class initialization, so the titles keep the language that was in effect
     * at that moment.
     */
    private static final String[] CONTENT = new String[] { EdynApp.getInstance().getResources().getString(R.string.OVERVIEW),
        EdynApp.getInstance().getResources().getString(R.string.PLANTING),
        EdynApp.getInstance().getResources().getString(R.string.MILESTONES_TAB) };

    public PlantDetailsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return CONTENT.length;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // Every position from 2 up falls to the milestones page; FragmentPagerAdapter calls this
        // only when it holds no fragment for that position.
        if(position == 0){ // Overview
            fragment = new PlantDetailsLowerOverviewFragment();
        }else if(position == 1){ // Planting
            fragment = new PlantDetailsLowerPlantingFragment();
        }else { // Milestones
            fragment = new PlantDetailsLowerMilestonesFragment();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps any index in range, so 4 maps to 1; toUpperCase uses the default
        // locale.
        return CONTENT[position % CONTENT.length].toUpperCase();
    }

}
