/*
 * Shows the device-choice screen over a blurred background, with a logout action routed through
 * the app instance and an abort action that behaves like the back key.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;

public class ChooseDeviceActivity extends Activity{

    private static final String TAG = ChooseDeviceActivity.class.getSimpleName() + " [EDYN] ";

    public void handleLogout(View view){
        EdynApp.getInstance().logout(this);
    }

    public void handleAbort(View view){
        this.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG," [onCreate] ");
        this.setContentView(R.layout.activity_choose_device);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundV);
        // The blur is applied once, to the layout's background view.
        BlurBuilder.applyBackgroundBlur(backgroundImageView);
    }

    @Override
    protected void onDestroy() {
        // Hides the app-wide login progress dialog whenever this screen is destroyed, before the
        // superclass teardown runs.
        EdynApp.getInstance().hideLoginProgressDialog();
        super.onDestroy();
    }
}
