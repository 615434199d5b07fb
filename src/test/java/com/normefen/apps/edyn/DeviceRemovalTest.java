/*
 * Removes devices and gardens through the device profiles screen, then checks the local database,
 * the dashboard and the test backend. It also covers gardens that vanish from the server and a
 * removal that fails. The @Before method gives each test a freshly seeded backend, and remove()
 * drives the delete button, the optional device choice and the confirmation dialog in that order.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.ChartActivity;
import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.firebase.client.Firebase;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceRemovalTest extends AppTest {

    /** Each case starts from the seed's two gardens, on the port the app was pointed at. */
    @Before
    public void freshBackend() throws Exception {
        // The new server must reuse the old port, because the app's Firebase client still points
        // at it. Going offline and back online makes the client reconnect to the fresh data.
        int port = sServer.getListeningPort();
        sServer.stop();
        sServer = new BackendServer("stubs/backend/seed.json", port);
        sServer.start();
        Firebase.goOffline();
        Firebase.goOnline();
    }

    /** Delete device, the device picked when there are two, then DELETE in the confirmation. */
    private static void remove(Activity profiles, int pick) {
        profiles.findViewById(R.id.deleteDeviceButV).performClick();
        idle(500);
        // Resource ids are never 0, so 0 means there is no device to choose, as for a garden with
        // a single device.
        if (pick != 0) {
            profiles.findViewById(pick).performClick();
            idle(500);
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void removingAValveThenGardensMovesToAnotherGardenThenToAddingADevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DashboardActivity dashboard = DeviceProfilesTest.menu(this);
        waitUntil("both gardens", () -> Garden.getAllGardens(app).size() == 2);
        // Removing the valve from Backyard shows in the local list at once, while the server node
        // is only waited for.
        remove(DeviceProfilesTest.openGarden(this, dashboard, 0), R.id.valveButV);
        assertEquals(1, GardenDevice.gardenDevices(app, "g-001").size());
        waitUntil("valve removed", () -> sServer.get("users_gardens/u-001/g-001/devices/vlv-001") == null);

        // Backyard now has one device, so none is picked. Removing it removes the garden, which
        // moves the still-open dashboard to the Patio instead of finishing it.
        remove(DeviceProfilesTest.openGarden(this, dashboard, 0), 0);
        assertEquals(1, Garden.getAllGardens(app).size());
        assertEquals("g-002", EdynApp.getInstance().getPref("default_garden_key"));
        assertEquals("Patio", ((TextView) dashboard.findViewById(R.id.gardenTxtV)).getText().toString());
        assertFalse(dashboard.isFinishing());
        // The server keeps the garden's node and marks it with deleted_at.
        waitUntil("garden removed", () -> sServer.get("users_gardens/u-001/g-001/deleted_at") != null);

        DeviceProfilesActivity last = DeviceProfilesTest.openGarden(this, dashboard, 0);
        // Removing the Patio's device leaves no garden at all, so the app starts
        // ChooseDeviceActivity in a cleared task.
        remove(last, 0);
        Intent choose = shadowOf(last).getNextStartedActivity();
        assertEquals(ChooseDeviceActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue((choose.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitUntil("last garden removed", () -> sServer.get("users_gardens/u-001/g-002/deleted_at") != null);
    }

    @Test
    public void gardensGoneFromTheServerLeaveNoRowsAndTheirChartOpensEmpty() throws Exception {
        // g-002 is listed with its sensor, but its garden node has nothing yet: it never gets a row
        sServer.set("gardens/g-002", null);
        DashboardActivity dashboard = signIn();
        waitUntil("insights layout", () -> EdynApp.getInstance().getPref("insights_layout") != null);
        waitUntil("g-002's sensor", () -> GardenDevice.gardenDevices(dashboard, "g-002").size() == 1);
        awaitQuiet();
        // Backyard is marked through deleted_at while the Patio's listing is removed outright, so
        // both ways a garden can go are exercised.
        sServer.set("users_gardens/u-001/g-001/deleted_at", 1);
        sServer.set("users_gardens/u-001/g-002", null);
        DatabaseHelper db = DatabaseHelper.getInstance(dashboard);
        waitUntil("gardens removed", () -> db.getGardenDao().countOf() == 0);
        // g-002 never had a row: the first change alone empties the table, the second is still to come
        awaitQuiet();
        // Plants, status items and devices must all be cleared with the gardens, including the
        // Patio's sensor, which was stored without a garden row.
        assertEquals(0, db.getGardenPlantDao().countOf() + db.getGardenStatusItemDao().countOf() + db.getGardenDeviceDao().countOf());
        // a chart opened as the gardens went
        Robolectric.buildActivity(ChartActivity.class, new Intent(dashboard, ChartActivity.class).putExtra("metric", "kSensorMoisture")).setup();
    }

    @Test
    public void aFailedRemovalIsUndoneAndExplained() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DashboardActivity dashboard = signIn();
        // The dashboard's warning opens Backyard's profiles directly.
        dashboard.findViewById(R.id.dashWarningButW).performClick();
        DeviceProfilesActivity info = next(dashboard, DeviceProfilesActivity.class);
        // With the server stopped, the removal cannot reach it. The next test's @Before starts a
        // new one.
        sServer.stop();
        remove(info, R.id.sensorButV);
        // The sensor leaves the local list at once and comes back once the failure arrives,
        // followed by the failure_sensor_removal toast.
        assertEquals(1, GardenDevice.gardenDevices(app, "g-001").size());
        waitUntil("undone", () -> GardenDevice.gardenDevices(app, "g-001").size() == 2);
        assertEquals(app.getString(R.string.failure_sensor_removal), ShadowToast.getTextOfLatestToast());
    }
}
