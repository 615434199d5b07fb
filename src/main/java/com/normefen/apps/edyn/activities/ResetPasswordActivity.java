/*
 * Shows the password-reset screen with a blurred background, and places the reset form fragment in
 * fragmentBloc the first time the screen is created.
 */
package com.normefen.apps.edyn.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.fragments.ResetPasswordFragment;

/**
 * Hosts the reset form in fragmentBloc, which the form later replaces with its success screen.
 */
public class ResetPasswordActivity extends BaseActivity {

    private static final String TAG = ResetPasswordActivity.class.getSimpleName() + " [EDYN] ";

    public void handleBack(View v) {
        // The on-screen back button acts exactly like the system back key.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");
        setContentView(R.layout.activity_reset_pwd);
        BlurBuilder.applyBackgroundBlur((ImageView) findViewById(R.id.backgroundV));

        // When the activity is recreated, the fragment manager restores the fragment already shown
        // there, so it is added only on the first creation to avoid a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentBloc, ResetPasswordFragment.newInstance(R.layout.fragment_reset_pwd))
                    .commit();
        }
    }
}
