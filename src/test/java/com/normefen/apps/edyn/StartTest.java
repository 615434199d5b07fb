/*
 * Tests of where the launcher sends a user who was signed in on an earlier run. restart ends the
 * process, writes the given user back to the database, runs the application's onCreate again and
 * launches. The tests then wait for the dashboard, the device chooser or the token-expired dialog.
 * The last test runs its own BackendServer on a free port so it can stop and start it without
 * touching the shared sServer.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.app.AlertDialog;

import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.models.User;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's routes for a user signed in on an earlier run. */
public class StartTest extends AppTest {

    /** Ends the process; the phone keeps the database, with the user's row, and starts the app again. */
    private Activity restart(User user) throws Exception {
        endProcess();
        // The user is saved after the process ends and before onCreate, so the relaunched app
        // finds it.
        User.save(user);
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    private static User gardener(String firebaseToken) {
        User user = new User("gardener@example.com", "garden123");
        user.setUid("u-001");
        // The token the test passes in decides whether the backend accepts this user.
        user.setFirebaseAuthToken(firebaseToken);
        return user;
    }

    private void assertAskedToLogInAgain(Activity splash) throws Exception {
        final String expired = splash.getString(R.string.failure_token_expired);
        waitUntil("the token-expired dialog", () -> expired.equals(AccountTest.alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click run before checking that the login screen was started.
        idle(10);
        next(splash, LoginRegisterActivity.class);
    }

    @Test
    public void aCurrentUserIsSignedInByItselfAndSeesTheDashboard() throws Exception {
        signIn();
        // The signed-in user is read back and saved again across the restart.
        Activity splash = restart(User.currentUser(RuntimeEnvironment.getApplication()));
        awaitNext(splash, DashboardActivity.class);
        assertNotNull(FirebaseManager.getInstance().getBaseFirebase().getAuth());
    }

    @Test
    public void aSavedUserWithoutGardenIsSignedInAgainAndChoosesAFirstDevice() throws Exception {
        AccountTest.signUp(this, "sprout@example.com");
        // No user is saved here: the launch finds the account that sign-up already stored.
        endProcess();
        Activity splash = launch();
        ChooseDeviceActivity choose = awaitNext(splash, ChooseDeviceActivity.class);
        // The chooser is started with the login_Activity extra set, as after a fresh sign-in.
        assertTrue(choose.getIntent().getBooleanExtra("login_Activity", false));
        assertEquals("sprout@example.com", User.currentUser(choose).getEmail());
    }

    @Test
    public void aSavedUserTheServerRefusesIsAskedToLogInAgain() throws Exception {
        // The saved password is not the account's, so the sign-in on launch is refused.
        EdynApp.getInstance().saveUserPref(new User("gardener@example.com", "old-password"));
        assertAskedToLogInAgain(launch());
    }

    @Test
    public void aCurrentUserWhoseTokenIsRefusedIsAskedToLogInAgain() throws Exception {
        assertAskedToLogInAgain(restart(gardener("expired-token")));
    }

    @Test
    public void aRetryOnceTheServerIsBackSignsInAndGoesOnAsAFirstSignIn() throws Exception {
        int port;
        // Opening port 0 gets a free port from the system; closing it at once leaves the port for
        // the new server.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        BackendServer server = new BackendServer("stubs/backend/seed.json", port);
        server.start();
        System.setProperty("edyn.server", server.getUrl());
        try {
            endProcess();
            // Runs the application's start-up again with the new server address set.
            RuntimeEnvironment.getApplication().onCreate();
            AccountTest.signUp(this, "sprout@example.com");
            // With this server stopped, the relaunch cannot reach it.
            server.stop();
            Activity splash = restart(User.currentUser(RuntimeEnvironment.getApplication()));
            String title = splash.getString(R.string.failure_unable_to_reach_server);
            // The dialog title may still be null before the alert appears, hence String.valueOf.
            waitUntil("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            // The server is started again before the retry is tapped, so the retry succeeds.
            server.start();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitNext(splash, ChooseDeviceActivity.class);
        } finally {
            // The server is stopped and the address pointed back at sServer whatever the outcome,
            // so later tests are unaffected.
            server.stop();
            System.setProperty("edyn.server", sServer.getUrl());
        }
    }
}
