/*
 * Signs up a new account, logs out from the device chooser and checks that every piece of account
 * state is cleared. It then relaunches the app to confirm it starts at the walkthrough.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.firebase.client.Firebase;
import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsTheAccountAndTheNextStartShowsTheWalkthrough() throws Exception {
        ChooseDeviceActivity choose = AccountTest.signUp(this, "leaving@example.com");
        // The Firebase reference is taken before logout, because afterwards the manager's base
        // reference is null and its auth could no longer be checked.
        Firebase firebase = FirebaseManager.getInstance().getBaseFirebase();
        // An active Facebook session is installed so the test can see logout clear it.
        Session.setActiveSession(new Session("fb-token", name -> null));

        choose.findViewById(R.id.logoutButV).performClick();
        Intent intent = shadowOf(choose).getNextStartedActivity();
        assertEquals(WalkThroughActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(choose.isFinishing());
        assertNull(firebase.getAuth());
        assertNull(FirebaseManager.getInstance().getBaseFirebase());
        assertNull(User.currentUser(choose));
        assertNull(EdynApp.getInstance().getSavedUser());
        // Logout empties the edyn_prefs preferences file entirely.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("edyn_prefs", 0).getAll().isEmpty());
        assertNull(Session.getActiveSession());

        // With no saved user, the next launch from the splash goes to the walkthrough.
        Activity splash = launch();
        idle(1000);
        next(splash, WalkThroughActivity.class);
    }
}
