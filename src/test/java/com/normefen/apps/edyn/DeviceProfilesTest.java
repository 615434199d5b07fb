/*
 * Reaches the device profiles screen from the dashboard's menu tab and checks the menu's buttons
 * and the status rows built from a garden's devices. DeviceRemovalTest shares both static helpers.
 * menu() signs in and opens the tab, and openGarden() goes from there into one garden's rows and
 * returns the same profiles activity, which then lists them.
 */
package com.normefen.apps.edyn;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;
import com.normefen.apps.edyn.activities.WebViewActivity;
import com.normefen.apps.edyn.adapters.DeviceInfoAdapter;
import com.normefen.apps.edyn.models.DeviceProfileListItem;
import com.normefen.apps.edyn.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceProfilesTest extends AppTest {

    /** Signs in and opens the menu tab. */
    static DashboardActivity menu(AppTest test) throws Exception {
        DashboardActivity dashboard = test.signIn();
        ((ViewGroup) dashboard.findViewById(R.id.sliding_tabs)).getChildAt(2).performClick();
        idle(500);
        return dashboard;
    }

    /** From the menu's device profiles list, the garden at {@code position} (by name). */
    static DeviceProfilesActivity openGarden(AppTest test, DashboardActivity menu, int position) throws Exception {
        menu.findViewById(R.id.deviceProfilesButV).performClick();
        DeviceProfilesActivity profiles = test.next(menu, DeviceProfilesActivity.class);
        final ListView list = (ListView) profiles.findViewById(android.R.id.list);
        // Polls until the list has a row at position, so the item click never points past the
        // gardens loaded so far.
        waitUntil("gardens", () -> list.getAdapter().getCount() > position);
        idle(100);
        shadowOf(list).performItemClick(position);
        idle(500);
        return profiles;
    }

    @Test
    public void theMenuOpensDeviceProfilesAddDeviceAndLogsOut() throws Exception {
        DashboardActivity dashboard = menu(this);
        dashboard.findViewById(R.id.deviceProfilesButV).performClick();
        Intent profiles = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DeviceProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // Opened from the menu, the intent carries no device_info extra.
        assertFalse(profiles.hasExtra("device_info"));
        dashboard.findViewById(R.id.addDeviceButV).performClick();
        next(dashboard, ChooseDeviceActivity.class);

        dashboard.findViewById(R.id.logoutButV).performClick();
        Intent walk = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(WalkThroughActivity.class.getName(), walk.getComponent().getClassName());
        // The logout intent clears the task and the dashboard finishes, so back cannot return to a
        // signed-out screen, and the stored user is gone as well.
        assertTrue((walk.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(dashboard.isFinishing());
        assertNull(User.currentUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aGardensStatusRowsComeFromItsDevicesAndAWarningOpensItsHelp() throws Exception {
        DeviceProfilesActivity profiles = openGarden(this, menu(this), 0);
        ListView rows = (ListView) profiles.findViewById(android.R.id.list);
        DeviceInfoAdapter adapter = (DeviceInfoAdapter) rows.getAdapter();
        StringBuilder seen = new StringBuilder();
        // Each row is flattened to title|subtitle, with ! added when it has a warning, one row per
        // line. One string comparison then checks order, text and warnings together.
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceProfileListItem row = adapter.getItem(i);
            seen.append(row.getTitle()).append('|').append(row.getSubTitle()).append(row.hasWarning() ? "!" : "").append('\n');
        }
        assertEquals("Sensor|sns-001\nSensor status|Sensor is working\nNetwork|Connected\nBattery|Battery 87%\n"
                + "Valve|vlv-001\nValve status|Valve is working\nNetwork|Connected\nBattery|Valve battery is low!\n", seen.toString());
        // Position 7 is the last row, the valve's battery warning.
        shadowOf(rows).performItemClick(7);
        WebViewActivity help = next(profiles, WebViewActivity.class);
        String url = shadowOf((WebView) help.findViewById(R.id.webV)).getLastLoadedUrl();
        assertEquals(sServer.getUrl() + "hc/en-us/valve-battery", url);
        // The help page is fetched over HTTP from the test server. The \A delimiter makes next()
        // return the whole stream as one token.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Help: valve battery</h1>"));
        }
    }
}
