/*
 * Drives a valve's one-off watering screen through its time picker and checks what reaches the
 * test server and the app's own list of upcoming waterings. Each test opens the screen from the
 * valve dashboard with open() and sets the wheels with pick() and spin(). It then presses save and
 * reads the valve's upcoming node back with upcoming(). Times are built in the garden's own zone
 * because the day wheel counts days from today in that zone.
 */
package com.normefen.apps.edyn;

import android.view.View;

import com.normefen.apps.edyn.activities.OneOffWateringActivity;
import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.views.ValveTimePicker;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OneOffWateringTest extends ValveTest {

    /**
     * Each test starts on a fresh valve dashboard and reaches the one-off screen through its
     * add-single-watering button.
     */
    private OneOffWateringActivity open() throws Exception {
        ValveDashboardActivity valve = openValve();
        valve.findViewById(R.id.addSingleWateringButV).performClick();
        return next(valve, OneOffWateringActivity.class);
    }

    /** Turns the day, hour, minute and AM/PM wheels to a time in the garden. */
    private static void pick(OneOffWateringActivity oneOff, ZonedDateTime t) throws Exception {
        View picker = oneOff.findViewById(R.id.OneOffvalveTimePicker);
        // The day wheel takes an offset in days from today in the target's own zone, not a date:
        // tomorrow gives 1 and today gives 0.
        spin(picker, R.id.dayOfMonth, (int) (t.toLocalDate().toEpochDay() - LocalDate.now(t.getZone()).toEpochDay()));
        // The hour wheel runs 1 to 12, so hours 0 and 12 both become 12. At 12:30 the remainder is
        // 0 and becomes 12; at 13:05 it is 1.
        spin(picker, R.id.hour, t.getHour() % 12 == 0 ? 12 : t.getHour() % 12);
        spin(picker, R.id.minute, t.getMinute());
        // Integer division gives 0 before noon and 1 from noon on, which is the index on the AM/PM
        // wheel. For 12:30 it gives 1.
        spin(picker, R.id.ampm, t.getHour() / 12);
    }

    /**
     * Returns the whole upcoming-waterings node of VALVE as the test server holds it, one map per
     * watering with fields such as datetime, duration and oneOff.
     */
    private static Map<?, ?> upcoming() {
        return (Map<?, ?>) sServer.get("valves/v1/valves-upcoming/" + VALVE);
    }

    @Test
    public void aWateringTomorrowAtHalfPastNoonIsPostedAndComesBackThroughTheSync() throws Exception {
        final OneOffWateringActivity oneOff = open();
        // Truncating to minutes drops seconds and nanos, so toEpochSecond below matches a time
        // that could only be set with minute wheels.
        ZonedDateTime at = ZonedDateTime.now(GARDEN).plusDays(1).withHour(12).withMinute(30).truncatedTo(ChronoUnit.MINUTES);
        pick(oneOff, at);
        spin(oneOff.findViewById(R.id.OneOffvalveTimePicker), R.id.duration, 25);
        // The labels mirror the wheels: the date in US weekday month/day form, the hour in 12-hour
        // form with a lower-case suffix, and the duration in minutes.
        assertEquals(at.format(DateTimeFormatter.ofPattern("EEE MM/dd", Locale.US)), text(oneOff, R.id.date_lbl));
        assertEquals("12:30pm", text(oneOff, R.id.hour_lbl));
        assertEquals("25 min", text(oneOff, R.id.duration_lbl));

        oneOff.findViewById(R.id.saveButV).performClick();
        // The server is read only once the screen is finishing, so the save has gone out before
        // the node is checked.
        waitUntil("the screen to close", oneOff::isFinishing);
        final long seconds = at.toEpochSecond();
        boolean posted = false;
        // Any entry with the picked epoch seconds, duration 25 and the oneOff flag counts. Other
        // waterings already on the valve don't fail the test.
        for (Object w : upcoming().values()) {
            Map<?, ?> m = (Map<?, ?>) w;
            posted |= ((Number) m.get("datetime")).longValue() == seconds
                    && ((Number) m.get("duration")).intValue() == 25 && Boolean.TRUE.equals(m.get("oneOff"));
        }
        assertTrue(posted);
        // The saved watering must also come back into the app's own store through the sync,
        // matched by the same epoch seconds and the one-off flag.
        waitUntil("the synced watering", () -> {
            for (UpcomingWatering w : UpcomingWatering.getAllUpcomingWaterings(oneOff, VALVE,
                    UpcomingWatering.WateringEventType.kWateringTypeUpcoming, true)) {
                if (w.getDatetime() == seconds && w.isOneOff()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void halfAnHourAheadInTheTwelveOClockHourStartsAtTwelve() throws Exception {
        // a garden where half an hour from now is half past twelve
        int east = Math.floorMod(750 - ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(30).get(ChronoField.MINUTE_OF_DAY), 1440);
        sServer.set("gardens-meta/g-001/timezone", String.format("GMT+%02d:%02d", east / 60, east % 60));
        ValveTimePicker picker = (ValveTimePicker) open().findViewById(R.id.OneOffvalveTimePicker);
        // The picker opens half an hour ahead, so its time text must fall in the twelve o'clock
        // hour. The text doubles as the failure message.
        assertTrue(picker.getTime(), picker.getTime().startsWith("12:"));
    }

    @Test
    public void aTimeInThePastOrLessThan28MinutesAheadIsRefused() throws Exception {
        java.time.ZoneId garden = gardenAtNoon();
        OneOffWateringActivity oneOff = open();
        pick(oneOff, ZonedDateTime.now(garden).minusMinutes(2));
        oneOff.findViewById(R.id.saveButV).performClick();
        // Two minutes in the past is refused with the generic error dialog, not the too-soon one.
        assertEquals("Error", title(dialog()));
        assertEquals("The date and time for the watering cannot be in the past.", message(dialog()));

        // Twenty minutes ahead is in the future but short of the lead the dialog asks for, so it
        // gets the too-soon dialog instead.
        pick(oneOff, ZonedDateTime.now(garden).plusMinutes(20));
        oneOff.findViewById(R.id.saveButV).performClick();
        assertEquals("Watering Too Soon", title(dialog()));
        assertTrue(message(dialog()).endsWith("please schedule it for at least 30 minutes from now."));
        // After a pause the screen must still be open and the valve must still hold exactly its
        // two earlier waterings, so neither refused save posted anything.
        idle(500);
        assertFalse(oneOff.isFinishing());
        assertEquals(2, upcoming().size());
    }
}
