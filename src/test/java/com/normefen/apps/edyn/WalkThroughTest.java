/*
 * Takes a fresh install from the splash into the three-page walkthrough, turns to its last page,
 * and checks that the log-in and sign-up buttons each open LoginRegisterActivity with the matching
 * isRegister extra while the walkthrough finishes behind it.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WalkThroughTest extends AppTest {

    private WalkThroughActivity openWalkThrough() {
        Activity splash = launch();
        idle(1000);
        return next(splash, WalkThroughActivity.class);
    }

    @Test
    public void freshInstallSwipesThePagesAndOpensLogInOrSignUp() {
        WalkThroughActivity walk = openWalkThrough();
        ViewPager pager = (ViewPager) walk.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle(500);
        assertEquals(2, pager.getCurrentItem());

        walk.findViewById(R.id.loginButV).performClick();
        LoginRegisterActivity login = next(walk, LoginRegisterActivity.class);
        // getBooleanExtra falls back to false, so the log-in case also passes when the extra is
        // absent; only the sign-up case proves that the extra is set.
        assertFalse(login.getIntent().getBooleanExtra("isRegister", false));
        assertTrue(walk.isFinishing());

        // The first walkthrough is already finishing, so a second launch is needed to get a live
        // one for the sign-up button.
        WalkThroughActivity again = openWalkThrough();
        again.findViewById(R.id.signupButV).performClick();
        LoginRegisterActivity register = next(again, LoginRegisterActivity.class);
        assertTrue(register.getIntent().getBooleanExtra("isRegister", false));
        assertTrue(((TextView) register.findViewById(R.id.titleV)).getText().length() > 0);
    }
}
