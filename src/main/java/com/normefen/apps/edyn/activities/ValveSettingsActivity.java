/*
 * Shows a valve's settings inside the valve dashboard layout, titled with the default garden's
 * name. The layout's settings button is hidden. On first creation it adds a ValveSettingsFragment
 * built from the "gardenId", "deviceId" and "garden_has_sensor" extras. The STATE_RESTORE flag
 * written on save prevents a duplicate fragment when the activity is recreated.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.ValveSettingsFragment;
import com.normefen.apps.edyn.models.Garden;

/**
 * Valve Settings screen
 */
public class ValveSettingsActivity extends Activity {

    private static final String STATE_RESTORE = "state_restore";

    public void handleBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the dashboard layout, so the title, back button, settings button and fragment
        // wrapper ids are the same as in ValveDashboardActivity.
        setContentView(R.layout.activity_valve_dashboard);
        /**
         * Update garden name
         */
        TextView mTitleTextView = (TextView) findViewById(R.id.gardenTxtV);

        mTitleTextView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

        Garden mGarden = Garden.getDefaultGarden(getApplicationContext());
        if (mGarden != null) {
            mTitleTextView.setText(TextUtils.isEmpty(mGarden.getName()) ? getResources().getString(R.string.default_garden_name) : mGarden.getName());
        }

        Button mBackButton = (Button) findViewById(R.id.backButV);
        mBackButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        // INVISIBLE, not GONE, so the button keeps its space and the title layout matches the
        // dashboard.
        findViewById(R.id.settingsButV).setVisibility(View.INVISIBLE);

        /**
         *  Set default fragment push only if it's the first time to be created
         *
         *  We're handling screen rotation
         *
         */
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_RESTORE, false)) {
            // Extras are read only on first creation; a restored fragment keeps the arguments it
            // was built with.
            Intent intent = getIntent();
            Fragment mFragment = ValveSettingsFragment.newInstance(intent.getStringExtra("gardenId"),
                    intent.getStringExtra("deviceId"), intent.getBooleanExtra("garden_has_sensor", false));

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.dashFragmentWrapper, mFragment, null);
            transaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks any saved state as a restore, so onCreate skips adding the fragment.
        outState.putBoolean(STATE_RESTORE, true);
        super.onSaveInstanceState(outState);
    }
}
