/*
 * Shows the current garden's plants in a grid whose adapter can switch into edit mode. updateUI
 * builds a fresh adapter on every resume and every onUp call, copying the plant list and carrying
 * the old adapter's edit flag over. getBitmap renders the fragment's view as it now looks, for
 * callers outside.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.GardenPlantsAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenPlant;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard tab showing the current garden's plants as a grid, with an Edit/Done toggle for the
 * adapter's edit mode.
 */
public class GardenPlantsFragment extends Fragment {

    private static final String TAG = GardenPlantsFragment.class.getSimpleName() + " [EDYN] ";

    private GridView mGridView;
    private Button mEditButV;
    private GardenPlantsAdapter mAdapter;

    /**
     * Snapshot of the fragment's view as it is drawn now; null before it is laid out.
     */
    public Bitmap getBitmap() {
        View view = getView();
        // The size is zero until layout, and createBitmap rejects zero dimensions.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void onUp() {
        updateUI();
    }

    /**
     * Rebuilds the adapter from the current garden's plants, keeping the edit mode.
     */
    public void updateUI() {
        Log.d(TAG, " [updateUI] ");
        // Before onCreateView there is no grid, so nothing is built; the next onResume builds it.
        if (mGridView == null) {
            return;
        }
        Garden garden = EdynApp.getInstance().getCurrentGarden();
        // With no current garden the grid is empty; the list is copied so the adapter does not
        // hold the garden's own list.
        List<GardenPlant> plants = garden == null ? new ArrayList<GardenPlant>() : new ArrayList<GardenPlant>(garden.getPlants());
        boolean editMode = mAdapter != null && mAdapter.isEditMode();
        mAdapter = new GardenPlantsAdapter(getActivity(), plants);
        mAdapter.setEditMode(editMode);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " [onCreateView] ");
        View rootView = inflater.inflate(R.layout.fragment_garden_plants, container, false);
        mGridView = (GridView) rootView.findViewById(R.id.gridview);
        mEditButV = (Button) rootView.findViewById(R.id.editButV);
        mEditButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mEditButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on onResume having built the adapter, which happens before the button can
                // be tapped.
                mAdapter.toggleEditMode();
                // The label names the action that leaves the current mode: Done while editing,
                // Edit otherwise.
                mEditButV.setText(mAdapter.isEditMode() ? R.string.ui_done : R.string.ui_edit);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }
}
