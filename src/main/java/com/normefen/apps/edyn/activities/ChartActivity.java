/*
 * Hosts a chart fragment in the fragmentBloc container, forwarding the launching intent's "metric"
 * extra as the fragment's "metric" argument, and sends its back control through the normal back
 * handling.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.fragments.ChartViewFragment;

public class ChartActivity extends Activity {

    private static final String TAG = ChartActivity.class.getSimpleName() +" [EDYN] ";

    /**
     * Delegates to onBackPressed, so the back control and the back key finish the screen the same
     * way.
     */
    public void handleBack(View view){
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG," onCreate() ");
        setContentView(R.layout.activity_chart);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Arguments are set before the transaction commits, so the fragment can read "metric" once
        // it is attached.
        Fragment chartFragment = ChartViewFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putString("metric", getIntent().getStringExtra("metric"));
        chartFragment.setArguments(bundle);

        // Must come before add for the fade animations to apply to this add.
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        fragmentTransaction.add(R.id.fragmentBloc, chartFragment);

        fragmentTransaction.commit();
    }

}
