/*
 * Shows one valve's dashboard. The valve is identified by the "gardenId", "deviceId" and
 * "garden_has_sensor" intent extras. The title is the default garden's name. On first creation it
 * adds a ValveFragment built from those extras into the fragment wrapper. The STATE_RESTORE flag
 * written on save stops the fragment from being added again on recreation, such as rotation, when
 * the fragment manager restores the existing one. The settings button forwards the same three
 * extras to ValveSettingsActivity.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.ValveFragment;
import com.normefen.apps.edyn.models.Garden;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;

/**
 * This activity displays the dashboard for a specific valve
 */
public class ValveDashboardActivity extends Activity {

    /**
     * Saved-state key. Its presence as true marks a recreation, not a fresh start.
     */
    private static final String STATE_RESTORE = "state_restore";
    private String mGardenId;
    private String mValveId;
    private boolean mHasSensor;

    /**
     * The view argument is ignored; this behaves like the system Back.
     */
    public void handleBack(View view) {
        onBackPressed();
    }

    public void showSettingsClicked(View view) {
        // Forwards the same extras under the same keys, which ValveSettingsActivity reads back to
        // build its fragment.
        startActivity(new Intent(this, ValveSettingsActivity.class)
                .putExtra("gardenId", mGardenId)
                .putExtra("deviceId", mValveId).putExtra("garden_has_sensor", mHasSensor)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_valve_dashboard);

        /**
         * Update garden name
         */
        TextView mTitleTextView = (TextView) findViewById(R.id.gardenTxtV);
        mTitleTextView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        Garden mGarden = Garden.getDefaultGarden(getApplicationContext());
        if (mGarden != null) {
            // A null or empty name falls back to the default garden name. With no default garden,
            // the layout's own text stays.
            mTitleTextView.setText(TextUtils.isEmpty(mGarden.getName()) ? getResources().getString(R.string.default_garden_name) : mGarden.getName());
        }

        Button mBackButton = (Button) findViewById(R.id.backButV);
        mBackButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        /**
         * Change drawable on-the-fly
         */
        Drawable mGearBuilder = new IconicsDrawable(this)
                .icon(Ionicons.Icon.ion_ios_settings_strong)
                .color(Color.WHITE)
                .sizeDp(20);
        ((ImageButton) findViewById(R.id.settingsButV)).setImageDrawable(mGearBuilder);

        Intent intent = getIntent();
        mGardenId = intent.getStringExtra("gardenId");
        mValveId = intent.getStringExtra("deviceId");
        // A missing flag defaults to false; missing ids stay null and are passed through to the
        // fragment unchanged.
        mHasSensor = intent.getBooleanExtra("garden_has_sensor", false);
        /**
         *  Set default fragment push only if it's the first time to be created
         *
         *  We're handling screen rotation
         *
         */
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_RESTORE, false)) {
            Fragment mFragment = ValveFragment.newInstance(mGardenId, mValveId, mHasSensor);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.dashFragmentWrapper, mFragment, null);
            transaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always true, so every restored instance skips adding the fragment.
        outState.putBoolean(STATE_RESTORE, true);
        super.onSaveInstanceState(outState);
    }
}
