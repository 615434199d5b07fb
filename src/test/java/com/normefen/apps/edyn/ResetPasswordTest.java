/*
 * Robolectric tests for the reset-password screen, reached by tapping the login screen's reset
 * button. Each test types an e-mail into the field and presses send, then checks the alert, the
 * success fragment, the inline error or the progress dialog that follows. requests() reads the
 * backend's password_reset worker node, so a test can compare it before and after a send to see
 * whether a request reached the worker. The screen is opened through the AppTest helpers openLogin
 * and next.
 */
package com.normefen.apps.edyn;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.activities.ResetPasswordActivity;
import com.normefen.apps.edyn.fragments.ResetPasswordSuccessFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's reset button and the password-reset worker. */
public class ResetPasswordTest extends AppTest {

    /**
     * Opens the login screen, taps its reset button and returns the activity that tap started.
     */
    private ResetPasswordActivity openReset() {
        LoginRegisterActivity login = openLogin();
        login.findViewById(R.id.resetPwdButV).performClick();
        return next(login, ResetPasswordActivity.class);
    }

    private static Map<?, ?> requests() {
        // The node is read as a map with one entry per request, which is how the tests below
        // compare and pick requests from it.
        return (Map<?, ?>) sServer.get("workers/password_reset");
    }

    private static void send(ResetPasswordActivity reset, String email) {
        fillIn(reset, R.id.emailEditV, email);
        reset.findViewById(R.id.sendButV).performClick();
    }

    @Test
    public void anEmptyOrInvalidEmailIsRefused() {
        ResetPasswordActivity reset = openReset();
        Map<?, ?> before = requests();
        send(reset, "");
        // An empty field is refused with the mandatory-field alert before anything is sent.
        assertEquals(reset.getString(R.string.madatory_field), AccountTest.alert());
        // Dismissing the alert lets the next assertion read the alert for the second attempt
        // rather than this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A string without an @ fails the format check and shows the invalid-email alert instead.
        send(reset, "gardener.example.com");
        assertEquals(reset.getString(R.string.failure_invalid_email), AccountTest.alert());
        // An unchanged map means neither refused attempt reached the worker.
        assertEquals(before, requests());
    }

    @Test
    public void aKnownEmailEndsOnTheSuccessScreen() throws Exception {
        final ResetPasswordActivity reset = openReset();
        Map<?, ?> before = requests();
        send(reset, "gardener@example.com");
        waitUntil("the success screen", () -> reset.getFragmentManager()
                .findFragmentById(R.id.fragmentBloc) instanceof ResetPasswordSuccessFragment);
        // The success screen hides the back button.
        assertEquals(View.INVISIBLE, reset.findViewById(R.id.backButV).getVisibility());
        Map<?, ?> requests = requests();
        // Removing the keys seen before the send leaves only the request this send added, and its
        // first value is taken as that request.
        requests.keySet().removeAll(before.keySet());
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals("gardener@example.com", request.get("email"));
        assertEquals(true, request.get("success"));
    }

    @Test
    public void anUnknownEmailShowsTheWorkersErrorInRed() throws Exception {
        final ResetPasswordActivity reset = openReset();
        send(reset, "stranger@example.com");
        final TextView error = (TextView) reset.findViewById(R.id.errorV);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("No account uses this e-mail address.", error.getText().toString());
        // Besides the message, the e-mail field's text turns the colour #F05423.
        assertEquals(Color.parseColor("#F05423"), ((EditText) reset.findViewById(R.id.emailEditV)).getCurrentTextColor());
    }

    @Test
    public void anUnreachableServiceIsReportedAndTheProgressEnds() throws Exception {
        ResetPasswordActivity reset = openReset();
        String server = System.getProperty("edyn.server");
        // Points the app at a local port the test expects nothing to answer on; the finally block
        // puts the old address back so later tests reach the backend again.
        System.setProperty("edyn.server", "http://127.0.0.1:9/");
        try {
            send(reset, "gardener@example.com");
            // The progress dialog is the latest dialog right after send, so it is captured before
            // it is replaced.
            final Dialog progress = ShadowDialog.getLatestDialog();
            // A newer dialog shows that the error arrived, and the progress dialog must be closed
            // by then.
            waitUntil("the error", () -> ShadowDialog.getLatestDialog() != progress);
            assertFalse(progress.isShowing());
        } finally {
            System.setProperty("edyn.server", server);
        }
        // Read after the finally block, this checks the error alert's title.
        assertEquals(reset.getString(R.string.ERROR), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
