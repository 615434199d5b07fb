/*
 * Base for screens that share one layout with a header: a current-garden title, a back button and
 * optional right-hand buttons, plus a content area that holds one fragment. onCreate fills the
 * header and then calls prepareRightButtons, so subclasses may use the button fields. On a fresh
 * start it places the fragment from prepareFragment. The STATE_RESTORE flag stops that on
 * recreation, when the fragment manager restores the fragment itself.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.Garden;

public abstract class EdynBaseActivity extends Activity {

    /**
     * Same key and purpose as in DeviceProfilesActivity, but private to this class.
     */
    private static final String STATE_RESTORE = "state_restore";

    // Header Items (common to all UI)

    protected Button mBackButton;

    /**
     * Public so code outside the subclass can reach the right-hand header buttons;
     * prepareRightButtons decides how they look.
     */
    public Button mRightButton;

    public ImageButton mRightImgButton;

    public void handleBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        TextView gardenTxtV = (TextView) findViewById(R.id.gardenTxtV);
        gardenTxtV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
         // Without a default garden the title keeps its layout text. A garden with an empty name
         // shows the default_garden_name string.
         Garden currentGarden = Garden.getDefaultGarden(getApplicationContext());
          if (currentGarden != null) {
                gardenTxtV.setText(TextUtils.isEmpty(currentGarden.getName()) ? getResources().
                        getString(R.string.default_garden_name) :  currentGarden.getName() );
          }

        mBackButton = (Button) findViewById(R.id.backButV);
        mBackButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mRightButton = (Button) findViewById(R.id.rightButV);
        mRightButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mRightImgButton = (ImageButton) findViewById(R.id.rightImgButV);
        prepareRightButtons();

        // prepareFragment runs only when not restoring, so subclasses should not expect it on
        // every onCreate.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_RESTORE, false)) {
            Fragment fragment = prepareFragment();
            replaceFragment(fragment);
        }
    }

    /*
     * Prepare right buttons display
     */
    public abstract void prepareRightButtons();

    /*
     * Used by child activity to change fragment
     */
    public void replaceFragment(Fragment fragment) {
        // Replacing removes whatever is in content_wrapper, while addFragment stacks on top of it;
        // neither adds to the back stack.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_wrapper, fragment, null);
        // Commit the transaction
        transaction.commit();
    }

    /*
     * Used by child activity to add fragment to show
     */
    public void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_wrapper, fragment, null);
        // Commit the transaction
        transaction.commit();
    }

    /*
     * Prepare fragment to be shown
     */
    public abstract Fragment prepareFragment();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so a recreated activity skips placing a second fragment.
        outState.putBoolean(STATE_RESTORE, true);
        super.onSaveInstanceState(outState);
    }

}
