/*
 * Drives the account screens end to end under Robolectric against the seeded backend that AppTest
 * starts. Helpers walk from the launcher through the walkthrough to the login or sign-up form,
 * fill the e-mail and password fields and press the action button. They then either read the alert
 * it shows or wait for the next activity. Local validation refusals appear synchronously, so send
 * checks them at once. Server answers come back on network threads, so those tests poll with
 * awaitAlert or awaitNext. The static helpers take an AppTest so other test classes can reuse the
 * sign-up path.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.facebook.Session;
import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;
import com.normefen.apps.edyn.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with e-mail, signing up, and Facebook sign-in, from the launcher. */
public class AccountTest extends AppTest {

    /**
     * Static, with the test passed in, so other test classes can reach the sign-up form.
     * idle(1000) advances the main looper a second so that work the splash screen posted runs
     * before next looks for the walkthrough's intent.
     */
    static LoginRegisterActivity openSignUp(AppTest test) {
        Activity splash = test.launch();
        idle(1000);
        WalkThroughActivity walk = test.next(splash, WalkThroughActivity.class);
        walk.findViewById(R.id.signupButV).performClick();
        return test.next(walk, LoginRegisterActivity.class);
    }

    /** Signs up from the launcher and returns the screen for choosing the first device that it reaches. */
    static ChooseDeviceActivity signUp(AppTest test, String email) throws Exception {
        LoginRegisterActivity form = openSignUp(test);
        fillIn(form, R.id.emailEditV, email);
        // The password and its confirmation must match and pass the length check, or the form
        // alerts instead of moving on.
        fillIn(form, R.id.pwdEditV, "seeds1");
        fillIn(form, R.id.confirmPwdEditV, "seeds1");
        form.findViewById(R.id.actionButV).performClick();
        return test.awaitNext(form, ChooseDeviceActivity.class);
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so a dialog from
        // an earlier step is not mistaken for a new one.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void send(Activity form, String email, String pwd, String confirm, int refusal) {
        fillIn(form, R.id.emailEditV, email);
        fillIn(form, R.id.pwdEditV, pwd);
        fillIn(form, R.id.confirmPwdEditV, confirm);
        form.findViewById(R.id.actionButV).performClick();
        // The refusal is expected right after the click, with no looper idling, so it must come
        // from the form's own checks.
        assertEquals(form.getString(refusal), alert());
        // Dismissing makes alert() return null again, so the next send in the same test cannot
        // pass on the previous dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private void awaitAlert(final String message) throws Exception {
        // Polls, because a server's message reaches a dialog only after the network reply arrives.
        waitUntil(message, () -> message.equals(alert()));
    }

    @Test
    public void logInRefusesAMissingOrInvalidEmailAndAMissingPassword() {
        LoginRegisterActivity login = openLogin();
        // Both an empty e-mail and one without a dotted domain get the invalid-email message.
        send(login, "", "garden123", "", R.string.failure_invalid_email);
        send(login, "gardener@example", "garden123", "", R.string.failure_invalid_email);
        // With a valid e-mail, the empty password gets its own message.
        send(login, "gardener@example.com", "", "", R.string.pwd_provide);
        // None of the refused attempts started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        LoginRegisterActivity login = openLogin();
        fillIn(login, R.id.emailEditV, "gardener@example.com");
        fillIn(login, R.id.pwdEditV, "garden321");
        login.findViewById(R.id.actionButV).performClick();
        // garden321 is not the seeded password, so the server refuses and its message text is
        // shown unchanged.
        awaitAlert("Wrong e-mail or password.");
        // A refused login stores no current user.
        assertNull(User.currentUser(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpRefusesAnInvalidEmailAShortPasswordAndADifferentConfirmation() {
        LoginRegisterActivity form = openSignUp(this);
        // Each call changes one field of an otherwise valid sign-up. The four-character seed is
        // below the minimum length that the six-character seeds1 meets.
        send(form, "new.gardener", "seeds1", "seeds1", R.string.failure_invalid_email);
        send(form, "new@example.com", "seed", "seed", R.string.pwd_min_length);
        send(form, "new@example.com", "seeds1", "seeds2", R.string.pwd_no_match);
        send(form, "new@example.com", "", "", R.string.pwd_provide);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void signUpWithARegisteredEmailShowsTheServersError() throws Exception {
        LoginRegisterActivity form = openSignUp(this);
        fillIn(form, R.id.emailEditV, "gardener@example.com");
        fillIn(form, R.id.pwdEditV, "seeds1");
        fillIn(form, R.id.confirmPwdEditV, "seeds1");
        form.findViewById(R.id.actionButV).performClick();
        // The seed already holds this e-mail, so the server refuses the sign-up.
        awaitAlert("This e-mail is already registered.");
        assertNull(User.currentUser(form));
    }

    @Test
    public void signUpGoesOnAsALoginToChooseTheFirstDevice() throws Exception {
        ChooseDeviceActivity choose = signUp(this, "new@example.com");
        // The chooser is started with the login_Activity flag set, so a sign-up continues the way
        // a login does.
        assertTrue(choose.getIntent().getBooleanExtra("login_Activity", false));
        assertEquals("Logged in as new@example.com", ((TextView) choose.findViewById(R.id.loggedInV)).getText().toString());
        User user = User.currentUser(choose);
        assertEquals("new@example.com", user.getEmail());
        assertEquals("seeds1", user.getPassword());
        // The uid comes from the server; only its u- prefix is checked.
        assertTrue(user.getUid().startsWith("u-"));
        // The new user is both the current user and the one saved on the application instance.
        assertEquals("new@example.com", EdynApp.getInstance().getSavedUser().getEmail());
    }

    /** From the walkthrough to the login screen, then Facebook's button with a session for the e-mail. */
    private LoginRegisterActivity facebook(WalkThroughActivity walk, String email) {
        // The session given answers only the email property; every other name gives null.
        Session.setActiveSession(new Session("fb-token", name -> "email".equals(name) ? email : null));
        walk.findViewById(R.id.loginButV).performClick();
        LoginRegisterActivity login = next(walk, LoginRegisterActivity.class);
        // Pressing the Facebook button with an active session starts the sign-in. The caller waits
        // for its outcome.
        login.findViewById(R.id.fbkButV).performClick();
        return login;
    }

    @Test
    public void facebookRegistersTheSessionsUserGoesOnAsALoginAndLetsTheUserBackIn() throws Exception {
        LoginRegisterActivity login = openLogin();
        // Without an active session the button does nothing: it starts no activity and shows no
        // dialog.
        login.findViewById(R.id.fbkButV).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Session.setActiveSession(new Session("fb-token", name -> "email".equals(name) ? "leaf@example.com" : null));
        login.findViewById(R.id.fbkButV).performClick();
        ChooseDeviceActivity choose = awaitNext(login, ChooseDeviceActivity.class);
        User user = User.currentUser(RuntimeEnvironment.getApplication());
        assertEquals("leaf@example.com", user.getEmail());
        // A Facebook account gets a generated password of exactly eight letters.
        assertTrue(user.getPassword().matches("[A-Za-z]{8}"));

        // Back after a logout: a sign-in; an e-mail that a password account holds stays refused.
        choose.findViewById(R.id.logoutButV).performClick();
        // After logout the walkthrough comes up. A second Facebook sign-in with the same e-mail
        // reaches the chooser again rather than a registered-e-mail alert.
        ChooseDeviceActivity again = awaitNext(facebook(next(choose, WalkThroughActivity.class), "leaf@example.com"), ChooseDeviceActivity.class);
        assertEquals("leaf@example.com", User.currentUser(again).getEmail());
        again.findViewById(R.id.logoutButV).performClick();
        facebook(next(again, WalkThroughActivity.class), "gardener@example.com");
        awaitAlert("This e-mail is already registered.");
    }
}
