package com.normefen.apps.edyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.activities.WaterScheduleActivity;
import com.normefen.apps.edyn.adapters.WaterSchedulesAdapter;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.models.WateringEvent;
import com.normefen.apps.edyn.views.ValveDaysHorizontalView;
import com.normefen.apps.edyn.views.ValveTimePicker;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class WaterScheduleTest extends ValveTest {

    private WaterScheduleActivity open(ValveDashboardActivity valve) {
        valve.findViewById(R.id.editScheduleButV).performClick();
        return next(valve, WaterScheduleActivity.class);
    }

    /** The schedule screen once the seed's week (15 min at 14:30 UTC on days 0, 2, 4) shows as its row. */
    private static ListView loaded(WaterScheduleActivity schedule) throws Exception {
        final ListView rows = (ListView) schedule.findViewById(R.id.schedulesListV);
        // Exactly one laid-out child is the signal; a list still empty or already edited would not
        // match.
        waitUntil("the schedule", () -> rows.getChildCount() == 1);
        return rows;
    }

    private static View add(WaterScheduleActivity schedule, ListView rows) {
        schedule.findViewById(R.id.addEventV).performClick();
        idle(100);
        // The new row is read at index 0, so the added row is expected to lay out first, above the
        // seeded one.
        return rows.getChildAt(0);
    }

    /**
     * day is the child position inside the row's days view; the tests pass 0 to 6 in the numbering
     * today() uses, where 0 is Sunday.
     */
    private static void day(View row, int day) {
        ((ViewGroup) row.findViewById(R.id.valveScheduleDaysV)).getChildAt(day).performClick();
    }

    private static int today() {
        // DayOfWeek runs from Monday = 1 to Sunday = 7, so % 7 turns Sunday into 0 and leaves
        // Monday to Saturday as 1 to 6.
        return ZonedDateTime.now(GARDEN).getDayOfWeek().getValue() % 7;
    }

    /** The time of day the valve API keeps, for a start today in the garden. */
    private static String slot(int hour, int minute) {
        // The garden's wall time today is moved to UTC before formatting. For example, 06:00 in a
        // garden at UTC+2 is 04:00 UTC and gives "H04M00Z".
        ZonedDateTime at = ZonedDateTime.now(GARDEN).withHour(hour).withMinute(minute).withZoneSameInstant(ZoneOffset.UTC);
        return String.format("H%02dM%02dZ", at.getHour(), at.getMinute());
    }

    /** On how many days of the posted week the watering is. */
    private static int days(String time, long duration) {
        // Assumes VALVE has a stored week with a "schedule" list. A watering set on three days
        // counts 3. Durations arrive as Long from the server's Gson (LONG_OR_DOUBLE), so they are
        // compared through longValue().
        int n = 0;
        for (Object day : (List<?>) ((Map<?, ?>) sServer.schedules().get(VALVE)).get("schedule")) {
            for (Object t : (List<?>) ((Map<?, ?>) day).get("times")) {
                Map<?, ?> m = (Map<?, ?>) t;
                n += time.equals(m.get("time")) && ((Number) m.get("duration")).longValue() == duration ? 1 : 0;
            }
        }
        return n;
    }

    private static void save(WaterScheduleActivity schedule) {
        schedule.findViewById(R.id.saveButV).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
    }

    @Test
    public void loadsTheWeekAndAddsAWateringThatComesBackThroughTheSync() throws Exception {
        final WaterScheduleActivity schedule = open(openValve());
        ListView rows = loaded(schedule);
        View row = rows.getChildAt(0);
        // The seed's 14:30 UTC shows as 9:30am in the default garden zone, and its API days 0, 2,
        // 4 come back as selected days 1, 3, 5.
        assertEquals("9:30am", text(row, R.id.selectedTimeV));
        assertEquals("15 min", text(row, R.id.selectedDurationV));
        assertArrayEquals(new int[] {1, 3, 5},
                ((ValveDaysHorizontalView) row.findViewById(R.id.valveScheduleDaysV)).getSelectedDays());

        View edit = add(schedule, rows);
        spin(edit, R.id.hour, 6);
        // The minute wheel is set by index in five-minute steps, as the getMinute() / 5 further
        // down shows, so 0 is :00; with ampm 0 this makes 6:00am.
        spin(edit, R.id.minute, 0);
        spin(edit, R.id.ampm, 0);
        spin(edit, R.id.duration, 20);
        // Tomorrow and three days on, wrapped by % 7, so the new row covers two days and
        // days(time, 20) must reach 2. Starts on later days also lie after now, which the server
        // needs before it makes an upcoming watering.
        day(edit, (today() + 1) % 7);
        day(edit, (today() + 3) % 7);
        save(schedule);
        final String time = slot(6, 0);
        waitUntil("the posted week", () -> days(time, 20) == 2);
        // The whole week is posted on each save, so the seeded row must come back unchanged on its
        // three days.
        assertEquals(3, days("H14M30Z", 15));
        // The server turns each posted time that lies after now into a scheduled entry under
        // valves-upcoming in its tree. Waiting for a 20-minute one in the app's upcoming list
        // shows the new row made that trip.
        waitUntil("the synced waterings", () -> {
            for (UpcomingWatering w : UpcomingWatering.getAllUpcomingWaterings(schedule, VALVE,
                    UpcomingWatering.WateringEventType.kWateringTypeUpcoming, true)) {
                if (w.getDuration() == 20) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aWateringAtHalfPastTwelveIsEditedFromTwelve() throws Exception {
        sServer.set("gardens-meta/g-001/timezone", "Etc/GMT+2"); // the seed's 14:30 UTC is 12:30 pm there
        WaterScheduleActivity schedule = open(openValve());
        ListView rows = loaded(schedule);
        assertEquals("12:30pm", text(rows.getChildAt(0), R.id.selectedTimeV));
        rows.getChildAt(0).findViewById(R.id.editWateringButV).performClick();
        idle(100);
        // Hour 12 is the edge of the 12-hour clock. The editor must open on 12:30pm, just as the
        // row shows it, and not on another hour.
        assertEquals("12:30pm", ((ValveTimePicker) rows.getChildAt(0).findViewById(R.id.valveTimePicker)).getTime());
    }

    @Test
    public void anEditedRowAndADeletedRowPostTheWholeWeek() throws Exception {
        WaterScheduleActivity schedule = open(openValve());
        final ListView rows = loaded(schedule);
        rows.getChildAt(0).findViewById(R.id.editWateringButV).performClick();
        idle(100);
        View edit = rows.getChildAt(0);
        // getHour() / 12 is 0 before noon and 1 after, so half is the opposite ampm index. At
        // 08:00, half is 1 and 9:30am becomes 9:30pm, hours ahead rather than minutes.
        int half = 1 - ZonedDateTime.now(GARDEN).getHour() / 12; // the other half of the day: never too soon
        spin(edit, R.id.ampm, half);
        spin(edit, R.id.duration, 30);
        save(schedule);
        // 9 + 12 * half gives the edited start as a 24-hour hour, 9 or 21, before slot() converts
        // it to UTC.
        final String time = slot(9 + 12 * half, 30);
        // All three seeded days must move to the new time and 30 minutes, none may keep the seed's
        // time, and the delete button must be back on the row before it is clicked.
        waitUntil("the edited week", () -> days(time, 30) == 3 && days("H14M30Z", 15) == 0
                && rows.getChildAt(0).findViewById(R.id.deleteWateringButV) != null);
        rows.getChildAt(0).findViewById(R.id.deleteWateringButV).performClick();
        assertEquals("Are you sure you want to delete this watering schedule?", message(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting the only row posts an empty week, so no day keeps the time and the adapter has
        // no rows left.
        waitUntil("the emptied week", () -> days(time, 30) == 0 && rows.getCount() == 0);
    }

    @Test
    public void cancelAfterTwoFailedSavesRestoresTheRowAsItWas() throws Exception {
        WaterScheduleActivity schedule = open(openValve());
        ListView rows = loaded(schedule);
        rows.getChildAt(0).findViewById(R.id.editWateringButV).performClick();
        idle(100);
        spin(rows.getChildAt(0), R.id.ampm, 1 - ZonedDateTime.now(GARDEN).getHour() / 12);
        // expireSessions clears only the server's API access tokens, so every valve API call after
        // this answers 401 while the database sign-in stays.
        sServer.expireSessions();
        // Two failed saves with different durations: cancel must restore the row as loaded, not as
        // it stood after the first attempt.
        for (int minutes : new int[] {30, 40}) {
            spin(rows.getChildAt(0), R.id.duration, minutes);
            save(schedule);
            waitUntil("the failed post", () -> !dialog().isShowing());
        }
        schedule.findViewById(R.id.cancelButV).performClick();
        idle(100);
        assertEquals("9:30am", text(rows.getChildAt(0), R.id.selectedTimeV));
        assertEquals("15 min", text(rows.getChildAt(0), R.id.selectedDurationV));
    }

    @Test
    public void deletingARowKeepsAnotherAtTheSameTimeOnOtherDays() throws Exception {
        WaterScheduleActivity schedule = open(openValve());
        ListView rows = loaded(schedule);
        // Adds a second row with the seed's time and duration but only day 6, so the adapter holds
        // two rows that share a time.
        WateringEvent seed = (WateringEvent) rows.getAdapter().getItem(0);
        WateringEvent other = new WateringEvent();
        other.setDatetime(seed.getDatetime());
        other.setDuration(seed.getDuration());
        other.setDays(new int[] {6});
        other.setAllDaysState(ValveDaysHorizontalView.convertDaysToDaysState(other.getDays()));
        ((WaterSchedulesAdapter) rows.getAdapter()).setData(new ArrayList<>(Arrays.asList(seed, other)));
        idle(100);
        rows.getChildAt(0).findViewById(R.id.deleteWateringButV).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting the seed row must post the other row alone: one row left and exactly one day at
        // H14M30Z for 15 minutes.
        waitUntil("the week with the other row", () -> rows.getCount() == 1 && days("H14M30Z", 15) == 1);
    }

    @Test
    public void aRowWithoutDaysIsRefusedAndOneStartingSoonTodayIsWarnedFirst() throws Exception {
        ZonedDateTime soon = ZonedDateTime.now(gardenAtNoon()).plusMinutes(10);
        WaterScheduleActivity schedule = open(openValve());
        View edit = add(schedule, loaded(schedule));
        // The new row has no day chosen yet, so this first save must be refused.
        save(schedule);
        assertEquals("Please choose at least one day before proceeding.", message(dialog()));

        // Turns the 24-hour hour into the 12-hour wheel: 0 and 12 become 12 and 13 becomes 1,
        // while getHour() / 12 picks am (0) or pm (1).
        spin(edit, R.id.hour, soon.getHour() % 12 == 0 ? 12 : soon.getHour() % 12);
        // Minutes go in as a five-minute index, so 47 becomes index 9, which is :45.
        spin(edit, R.id.minute, soon.getMinute() / 5);
        spin(edit, R.id.ampm, soon.getHour() / 12);
        day(edit, soon.getDayOfWeek().getValue() % 7);
        save(schedule);
        Dialog warning = dialog();
        assertEquals("Watering Too Soon", title(warning));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer must open nothing further, so the latest dialog is still the
        // warning; the save is then repeated and accepted.
        assertSame(warning, dialog());
        save(schedule);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Expects the minute rounded down to the picker's five-minute step, e.g. 12:47 to 12:45,
        // then moved to UTC.
        ZonedDateTime at = soon.withMinute(soon.getMinute() / 5 * 5).withZoneSameInstant(ZoneOffset.UTC);
        final String time = String.format("H%02dM%02dZ", at.getHour(), at.getMinute());
        waitUntil("the week posted anyway", () -> days(time, 1) == 1);
    }

    @Test
    public void aValveWithoutScheduleShowsAnEmptyListOtherFailuresTheConnectionError() throws Exception {
        sServer.schedules().remove(VALVE);
        ValveDashboardActivity valve = openValve();
        WaterScheduleActivity schedule = open(valve);
        final Dialog loading = dialog();
        waitUntil("the answer", () -> !loading.isShowing());
        assertSame(loading, dialog());
        assertEquals(0, ((ListView) schedule.findViewById(R.id.schedulesListV)).getCount());

        // Now the GET answers 401, which must end in the connection-error alert instead.
        sServer.expireSessions();
        open(valve);
        waitUntil("the error", () -> !(dialog() instanceof ProgressDialog));
        assertEquals(valve.getString(R.string.FAILED_TO_CONNECT_TO_SERVER), message(dialog()));

        // Left before the failure comes (a server that takes the request and answers nothing until
        // it goes): no alert for a screen that is gone.
        int port = sServer.getListeningPort();
        sServer.stop();
        // A bare ServerSocket on the freed port queues the connection but never answers. Closing
        // it at the end of the try fails the pending request only after the screen is destroyed.
        try (ServerSocket silent = new ServerSocket(port)) {
            valve.findViewById(R.id.editScheduleButV).performClick();
            Robolectric.buildActivity(WaterScheduleActivity.class, shadowOf(valve).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        final Dialog left = dialog();
        waitUntil("the failure", () -> !left.isShowing());
        // No dialog newer than the one shown before may appear for the destroyed screen.
        assertSame(left, dialog());
        // sServer is static, so it is rebuilt from the seed on the same port for whatever uses it
        // next.
        sServer = new BackendServer("stubs/backend/seed.json", port);
        sServer.start();
    }
}
