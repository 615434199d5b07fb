/*
 * Tests the valve dashboard's upcoming and past watering lists against the loopback BackendServer.
 * It covers deleting a one-off watering in edit mode, the retry offered when a delete fails, the
 * read-only past list, and leaving before a load ends. editUpcoming() is the shared start: it
 * waits for the one synced row, checks its labels and switches the list into edit mode.
 */
package com.normefen.apps.edyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.activities.WateringsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WateringsListTest extends ValveTest {

    private WateringsListActivity openList(int card) throws Exception {
        ValveDashboardActivity valve = openValve();
        valve.findViewById(card).findViewById(R.id.disclosure_but).performClick();
        return next(valve, WateringsListActivity.class);
    }

    /** The upcoming list in edit mode, once the synced one-off watering is its one row. */
    private ListView editUpcoming() throws Exception {
        WateringsListActivity list = openList(R.id.next_watering_info);
        final ListView rows = (ListView) list.findViewById(R.id.eventsListV);
        waitUntil("the upcoming waterings", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 1);
        assertEquals("Tue 01/01", text(list, R.id.date_lbl));
        assertEquals("No water", text(rows.getChildAt(0), R.id.duration_lbl));
        // rightButV toggles edit mode; its label turning to Done confirms the switch before any
        // row is touched.
        list.findViewById(R.id.rightButV).performClick();
        assertEquals("Done", text(list, R.id.rightButV));
        idle(100);
        return rows;
    }

    private static void deleteTheRow(ListView rows) {
        rows.getChildAt(0).findViewById(R.id.status_icon).performClick();
        assertEquals("Delete watering", title(dialog()));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aOneOffWateringDeletedInEditModeLeavesTheBackendAndTheList() throws Exception {
        final ListView rows = editUpcoming();
        deleteTheRow(rows);
        waitUntil("the sync to drop it", () -> rows.getVisibility() == View.INVISIBLE);
        assertNull(sServer.get("valves/v1/valves-upcoming/" + VALVE + "/wu-2"));
        assertNotNull(sServer.get("valves/v1/valves-upcoming/" + VALVE + "/wu-1"));
    }

    @Test
    public void aFailedDeleteOffersRetry() throws Exception {
        ListView rows = editUpcoming();
        // Only the API access tokens are dropped, so the DELETE answers 401 and the app reports a
        // failed delete.
        sServer.expireSessions();
        deleteTheRow(rows);
        final Dialog confirm = dialog();
        waitUntil("the error", () -> dialog() != confirm);
        final Dialog error = dialog();
        assertEquals("This watering wasn't successfully deleted. Please try again.", message(error));
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the retried delete to fail", () -> dialog() != error);
        assertEquals(error.getContext().getString(R.string.RETRY),
                ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void thePastListShowsTheLastWateringWithoutEdit() throws Exception {
        final WateringsListActivity list = openList(R.id.last_watering_info);
        waitUntil("the past watering", () -> "15 min".equals(text(list.findViewById(R.id.watering_info), R.id.duration_lbl)));
        assertEquals(list.getString(R.string.past_waterings), text(list, R.id.waterings_header));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.rightButV).getVisibility());
    }

    @Test
    public void leavingBeforeTheListLoadsEndsQuietly() throws Exception {
        ValveDashboardActivity valve = openValve();
        // The paused executor holds the list's background load until runAll(). That lets the
        // activity be built and destroyed while the load is still pending.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        valve.findViewById(R.id.next_watering_info).findViewById(R.id.disclosure_but).performClick();
        Robolectric.buildActivity(WateringsListActivity.class, shadowOf(valve).getNextStartedActivity()).setup().pause().stop().destroy();
        // The override is cleared right after the click, so only the load started by that click is
        // held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The load ends once the screen is gone.
        held.runAll();
        // The test has no assertion: it passes if running the held load after the destroy and
        // idling throw nothing.
        idle(100);
    }
}
