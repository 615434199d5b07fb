/*
 * Shows the plant catalogue screen with the default garden's weather image, blurred, as its
 * background. It slides in from one side and slides out to the other, whether the user leaves
 * through its back button or the system back key.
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
import com.normefen.apps.edyn.models.Garden;

/**
 * The plant catalogue: hosts PlantsFragment over the blurred weather background.
 */
public class PlantsActivity extends Activity {

    private static final String TAG = PlantsActivity.class.getSimpleName() + " [EDYN] ";

    public void handleBack(View v) {
        finish();
        // The exit animation is called right after finish, so it replaces the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key gets the same slide-out as handleBack.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_plants);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundV);
        Garden garden = Garden.getDefaultGarden(EdynApp.getInstance());
        // With no default garden, the background from the layout is left as it is and is not
        // blurred.
        if (garden != null) {
            backgroundImageView.setImageBitmap(garden.weatherBackgroundImage());
            BlurBuilder.applyWeatherBlur(backgroundImageView);
        }
    }
}
