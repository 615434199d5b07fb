/*
 * Pages fragments into a ViewPager, batching each update cycle's adds and removes into one
 * FragmentTransaction. instantiateItem and destroyItem open it lazily, and finishUpdate commits
 * and runs it. Two position-indexed lists run side by side, live fragments and states saved from
 * removed ones, each padded with nulls as positions grow. A returning page reuses its live
 * fragment if one is still registered; otherwise getItem makes a new one, seeded with any saved
 * state.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * State pager adapter over android.app.Fragment: a page's fragment is removed when it leaves the
 * pager and its saved state is given back when the page returns. Keeps the live fragment of each
 * page for getRegisteredFragment.
 */
public abstract class SmartFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Must return a new fragment; it is called only when no live fragment is registered at the
     * position.
     */
    public abstract Fragment getItem(int position);

    public Fragment getRegisteredFragment(int position) {
        // Null for a position never instantiated or already destroyed.
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The pages moved, so a saved state no longer belongs to the page at its position.
        mSavedState.clear();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its id, so a pager without an id gives them
        // nowhere to go.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getRegisteredFragment(position);
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        // Example: page 2 is destroyed while added, so its state is saved; when the user scrolls
        // back, the new fragment receives that state before it is added.
        if (position < mSavedState.size() && mSavedState.get(position) != null) {
            fragment.setInitialSavedState(mSavedState.get(position));
        }
        // Pads the list so set works; with size 1 and position 3, three nulls are added first.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // Only a fragment still added to the manager has state to save; otherwise the slot is
        // cleared.
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets paging continue after the activity has saved its state.
            // executePendingTransactions then runs the adds and removes right away, so the
            // fragments' views exist when isViewFromObject is asked.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
