/*
 * Hosts a WateringsListFragment built from the "deviceId" and "wateringEventType" intent extras.
 * The inherited right button is hidden, and the back handler behaves like the system Back.
 */
package com.normefen.apps.edyn.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normefen.apps.edyn.fragments.WateringsListFragment;
import com.normefen.apps.edyn.models.UpcomingWatering;

/**
 * This activity handles WateringsListFragment fragment inside.
 */
public class WateringsListActivity extends EdynBaseActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override /* EdynBaseActivity */
    public void handleBack(View view) {
        onBackPressed();
    }

    @Override
    public void prepareRightButtons() {
        // Hidden, so the "Edit" label set next is never shown on this screen.
        mRightButton.setVisibility(View.INVISIBLE);
        mRightButton.setText("Edit"); // TODO: translate
    }

    @Override
    public Fragment prepareFragment() {
        // If "wateringEventType" is missing, the fragment gets null. If the extra is of any other
        // Serializable type, this cast throws ClassCastException.
        Intent intent = getIntent();
        return WateringsListFragment.newInstance(
                intent.getStringExtra("deviceId"),
                (UpcomingWatering.WateringEventType) intent.getSerializableExtra("wateringEventType"));
    }
}
