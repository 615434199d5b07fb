/*
 * Tests of the valve's dashboard and its view. The first follows the next and last watering panels
 * as the test changes the backend's happening node: watering now, then paused, then the next
 * scheduled watering. The second draws the dashboard view at two positions and compares the texts
 * drawn. The third checks that edit schedule shows a warning instead of starting a screen while
 * smart watering is on.
 */
package com.normefen.apps.edyn;

import android.os.Bundle;
import android.view.View;

import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.views.ValveDashboardView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ValveDashboardTest extends ValveTest {

    @Test
    public void showsTheWateringNowOrPausedOrNextAndTheLastFromTheSync() throws Exception {
        final ValveDashboardActivity valve = openValve();
        final View next = valve.findViewById(R.id.next_watering_info);
        final View last = valve.findViewById(R.id.last_watering_info);
        // Both durations come from the synced data, so they signal that the sync has landed.
        waitUntil("the synced waterings", () -> "20 min".equals(text(next, R.id.duration_lbl))
                && "15 min".equals(text(last, R.id.duration_lbl)));
        assertEquals(valve.getString(R.string.watering_now), text(next, R.id.header_lbl));
        assertEquals("Mon 05/02", text(next, R.id.date_lbl));
        assertEquals("Sun 05/01", text(last, R.id.date_lbl));
        // Tapping the status icon opens an alert that explains the current state.
        next.findViewById(R.id.status_icon).performClick();
        assertEquals("Watering", title(dialog()));
        assertTrue(message(dialog()).startsWith("This watering is occurring right now"));

        // A watering-failing state turns the header to paused.
        sServer.set("valves/v1/valves-happening/" + VALVE + "/wh-1/state", "watering-failing");
        waitUntil("paused", () -> valve.getString(R.string.watering_paused).equals(text(next, R.id.header_lbl)));
        // With the valve's happening node removed, the panel falls back to the next scheduled
        // watering, dated Tue 01/01 for 15 min.
        sServer.set("valves/v1/valves-happening/" + VALVE, null);
        waitUntil("the next watering", () -> valve.getString(R.string.next_watering).equals(text(next, R.id.header_lbl)));
        assertEquals("Tue 01/01", text(next, R.id.date_lbl));
        assertEquals("15 min", text(next, R.id.duration_lbl));
    }

    @Test
    public void theValveDiamondsTextsStayInPlaceWhereverItsParentPutsIt() throws Exception {
        // The dashboard that signIn returns serves as the view's context.
        ValveDashboardView view = new ValveDashboardView(signIn());
        Bundle weather = new Bundle();
        weather.putString("tempStr", "22°");
        weather.putString("timeStr", "9:00 am");
        view.setWeatherInfos(weather);
        // Both layouts are 320 by 400, differing only in offset, so equal texts show that drawing
        // does not depend on where the parent places the view.
        view.layout(0, 0, 320, 400);
        ChartTest.Noting corner = new ChartTest.Noting();
        view.draw(corner);
        view.layout(40, 60, 360, 460);
        ChartTest.Noting away = new ChartTest.Noting();
        view.draw(away);
        assertEquals(corner.texts, away.texts);
    }

    @Test
    public void editScheduleWarnsInsteadWhileSmartWateringIsOn() throws Exception {
        final ValveDashboardActivity valve = openValve();
        sServer.set("valves/v1/settings/" + VALVE + "/smartEnabled", true);
        // The short idle afterwards gives the screen time to take up the synced setting before the
        // tap.
        waitUntil("the synced setting", () -> ValveSetting.getValveSetting(valve, VALVE).isSmartEnabled());
        idle(100);
        valve.findViewById(R.id.editScheduleButV).performClick();
        assertEquals(valve.getString(R.string.smart_watering_on_title), title(dialog()));
        // No activity was started, only the warning dialog.
        assertNull(shadowOf(valve).getNextStartedActivity());
    }
}
