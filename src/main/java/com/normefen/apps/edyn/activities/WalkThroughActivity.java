/*
 * Shows the onboarding pager with a page indicator over a blurred background, plus login and
 * sign-up buttons. The ViewPager gets its pages from WalkThroughFragmentAdapter, and the
 * IconPageIndicator is bound to it with a 10dp icon margin. Both buttons open
 * LoginRegisterActivity, sign-up with "isRegister" set to true. Both then finish this activity, so
 * Back from the login screen does not return here.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.WalkThroughFragmentAdapter;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;
import com.viewpagerindicator.IconPageIndicator;

/**
 * Walkthrough Activity
 */
public class WalkThroughActivity extends Activity {

    private static final String TAG = WalkThroughActivity.class.getSimpleName() + " [EDYN] ";

    public void handleLogIn(View view) {
        Log.d(TAG, " [handleLogIn] ");

        // Finishing right after starting keeps the walkthrough off the back stack.
        startActivity(new Intent(this, LoginRegisterActivity.class));
        finish();
    }

    public void handleSignUp(View view) {
        Log.d(TAG, " [handleSignup] ");
        // The "isRegister" extra is the only difference from handleLogIn.
        startActivity(new Intent(this, LoginRegisterActivity.class).putExtra("isRegister", true));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");

        setContentView(R.layout.activity_walkthrough);

        final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new WalkThroughFragmentAdapter(getFragmentManager()));
        mPager.setCurrentItem(0);

        final IconPageIndicator indicator = (IconPageIndicator) findViewById(R.id.indicator);

        // Converts 10dp to pixels with the screen density; for example, at density 2.0 that is
        // 20.0, and the int cast below truncates any fraction.
        float mPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        indicator.setIconMargin((int) mPixels);

        // The listener is set on the indicator after it is bound to the pager.
        indicator.setViewPager(mPager);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, " [onPageSelected] ");
                // Moves the pager to the selected page with smooth scrolling.
                mPager.setCurrentItem(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /**
         * blur layers
         */
        BlurBuilder.applyBackgroundBlur((ImageView) findViewById(R.id.backgroundV));

        /**
         * set font for buttons
         */
        Button mButton = (Button) findViewById(R.id.loginButV);
        mButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mButton = (Button) findViewById(R.id.signupButV);
        mButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
    }
}
