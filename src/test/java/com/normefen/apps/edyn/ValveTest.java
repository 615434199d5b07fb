/*
 * Base for the valve screen tests. Before every test it reseeds the backend, so each test may
 * change the data freely. openValve signs in, waits for the dashboard's valve panel to show and
 * taps it; openSettings goes on from there once the valve's setting and device are stored locally.
 * The static helpers read dialogs and texts, send a tap as touch events and turn a number picker
 * so that its listener fires.
 */
package com.normefen.apps.edyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.activities.ValveSettingsActivity;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.ValveSetting;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** The valve's screens; each test starts on the seed's data, so it may change the stand-in's tree. */
public abstract class ValveTest extends AppTest {

    protected static final String VALVE = "vlv-001";
    protected static final java.time.ZoneId GARDEN = java.time.ZoneId.of("America/Chicago");

    @Before
    public void reseed() throws Exception {
        // Reseeding before each test undoes whatever the previous test changed on the backend.
        sServer.reseed("stubs/backend/seed.json");
    }

    /** Moves the garden to a time zone where it is about noon now, so that a test of "today" meets no midnight. */
    protected static java.time.ZoneId gardenAtNoon() {
        // Etc/GMT ids invert the sign, so UTC hour 15 gives Etc/GMT+3, which is UTC-3, or 12:00
        // local; UTC hour 3 gives Etc/GMT-9, or UTC+9. Hours 0 to 23 map to -12 to +11, and %+d
        // writes the sign even for 0.
        java.time.ZoneId zone = java.time.ZoneId.of(String.format("Etc/GMT%+d",
                java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() - 12));
        sServer.set("gardens-meta/g-001/timezone", zone.getId());
        return zone;
    }

    /** Signs in and taps the dashboard's valve panel once the garden's valve has synced. */
    protected ValveDashboardActivity openValve() throws Exception {
        DashboardActivity dashboard = signIn();
        final View panel = dashboard.findViewById(R.id.valveDashboardViewSimple);
        // The panel shows only once the valve has synced, so tapping earlier would start nothing.
        waitUntil("the valve panel", () -> panel.getVisibility() == View.VISIBLE);
        panel.performClick();
        return next(dashboard, ValveDashboardActivity.class);
    }

    /** The valve's settings screen, opened once its stored settings and device have synced. */
    protected ValveSettingsActivity openSettings() throws Exception {
        final ValveDashboardActivity valve = openValve();
        // Settings opens only after both the valve's setting and its device are stored locally.
        waitUntil("the valve's settings", () -> ValveSetting.getValveSetting(valve, VALVE) != null
                && Device.getDevice(valve, VALVE) != null);
        valve.findViewById(R.id.settingsButV).performClick();
        return next(valve, ValveSettingsActivity.class);
    }

    /** A finger's tap: down, then up. */
    protected static void touch(View view) {
        // Arguments are down time, event time, action, x, y and meta state: one point at (1, 1),
        // pressed and then released.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The text of the full-screen explanation the settings show. */
    protected static String explanation() {
        // The explanation is a dialog, so its text is looked up in the latest dialog's window.
        return text(dialog().getWindow().getDecorView(), R.id.messageTxtV);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String title(Dialog dialog) {
        // Casts to AlertDialog, so it fails on a dialog of another kind.
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    protected static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Turns one of a picker's wheels to value as a finger does, so its change listener hears it. */
    protected static void spin(View picker, int id, int value) throws Exception {
        // setValueInternal with true notifies the change listener; the public setValue does not.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(picker.findViewById(id), value, true);
    }
}
