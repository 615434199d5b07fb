/*
 * Shows the watering schedule screen and sets its title to the default garden's name, or to the
 * default garden name string when that name is null or empty. With no default garden, the title
 * keeps the layout's own text.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.Garden;

public class WaterScheduleActivity extends Activity{
    public void handleBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_water_schedule);
        /**
         * Update garden name
         */
        TextView mTitleTextView = (TextView) findViewById(R.id.gardenTxtV);

        Garden mGarden = Garden.getDefaultGarden(getApplicationContext());
        if (mGarden != null) {
            // TextUtils.isEmpty treats both null and "" as empty, so either one shows the default
            // name.
            mTitleTextView.setText(TextUtils.isEmpty(mGarden.getName()) ? getResources().getString(R.string.default_garden_name) : mGarden.getName());
        }
    }
}
