/*
 * Follows a signed-in gardener from the dashboard warning to the device profiles, picks the sensor
 * for a Wi-Fi change and walks the BlinkUp steps, using PairingTest's step helpers. It checks the
 * device id passed on, the network and password handed to BlinkUp and the final page title. It
 * also checks that the flow ends without starting another screen, and that the server's
 * gardens-meta map then holds two entries.
 */
package com.normefen.apps.edyn;

import android.app.AlertDialog;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.fragments.ConnectWifiFragment;
import com.normefen.apps.edyn.fragments.PlacePhoneFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import blinkup.BlinkUp;

import static com.normefen.apps.edyn.PairingTest.pickNetwork;
import static com.normefen.apps.edyn.PairingTest.step;
import static com.normefen.apps.edyn.PairingTest.tap;
import static com.normefen.apps.edyn.PairingTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeWifiTest extends AppTest {

    @Test
    public void theSensorsWifiChangeStartsAtTheWifiListAndEndsAfterTheFlash() throws Exception {
        DashboardActivity dashboard = signIn();
        dashboard.findViewById(R.id.dashWarningButW).performClick();
        DeviceProfilesActivity profiles = next(dashboard, DeviceProfilesActivity.class);
        profiles.findViewById(R.id.changeWiFiButV).performClick();
        // Lets the device choice appear before the sensor button is pressed.
        idle(500);
        // The garden has a sensor and a valve: pick the sensor, then confirm.
        profiles.findViewById(R.id.sensorButV).performClick();
        idle(500);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        DeviceBlinkUpStepsActivity steps = next(profiles, DeviceBlinkUpStepsActivity.class);
        assertEquals("sns-001", steps.getIntent().getStringExtra("deviceId"));

        assertTrue(step(steps) instanceof ConnectWifiFragment);
        pickNetwork(steps, "newpass1");
        // Six taps take the steps from the network form to the phone-placement page.
        tap(steps, 6);
        assertTrue(step(steps) instanceof PlacePhoneFragment);
        tap(steps, 1);
        // BlinkUp's static fields record what the flash was given: the picked network's name and
        // the typed password.
        assertEquals("GardenNet", BlinkUp.sSsid);
        assertEquals("newpass1", BlinkUp.sPassword);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BLINKUP_PAGE_9_TITLE), title(steps));
        tap(steps, 1);
        // The last tap closes the steps activity instead of opening another.
        assertTrue(steps.isFinishing());
        assertNull(shadowOf(steps).getNextStartedActivity());
        assertEquals(2, ((Map<?, ?>) sServer.get("gardens-meta")).size());
    }
}
