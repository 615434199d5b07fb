/*
 * Turns a widget's JSON into what a ChartArch draws: sunrise and sunset time labels, the moon
 * label and image, and how far the current time has moved between sunrise and sunset as a fraction
 * from 0 to 1. Times of day are compared in the garden's time zone from currentDate.
 */
package com.normefen.apps.edyn.models.graph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.views.ChartArch;
import com.normefen.apps.edyn.views.GraphWidgetFactory;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONObject;

public class SunsetSunrizeModel extends Observable {
    private JSONObject mData;

    public SunsetSunrizeModel(JSONObject data) {
        setData(data);
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * Fills the chart's label and image fields as a side effect. Example: sunrise 6:00 (21600 s),
     * sunset 18:00 (64800 s), now 12:00 (43200 s) gives (43200 - 21600) / 43200 = 0.5; before
     * sunrise it clamps to 0, after sunset to 1.
     */
    public float scaleForChartProgress(ChartArch chartArch) {

        Date sunrise = Util.longToDate(GraphWidgetFactory.longKeyValue(GraphWidgetFactory.valueForKey(mData, "sunrize")));
        Date sunset = Util.longToDate(GraphWidgetFactory.longKeyValue(GraphWidgetFactory.valueForKey(mData, "sunset")));
        // Fixed "AM"/"PM" strings give labels like "6:05 PM" whatever the device language; the
        // formatter keeps the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{"AM", "PM"});
        sdf.setDateFormatSymbols(symbols);

        // --> MoonPhase.
        chartArch.mMoonLabel = GraphWidgetFactory.stringKeyValue(GraphWidgetFactory.valueForKey(mData, "moon_phase_name"));
        // The "moon_" prefix matches the codes checked in moonPhaseBitmap.
        String phaseCode = String.format("moon_%s", GraphWidgetFactory.stringKeyValue(GraphWidgetFactory.valueForKey(mData, "moon_phase")));
        chartArch.mMoonPhaseImg = moonPhaseBitmap(phaseCode);

        chartArch.mStartLabel = sdf.format(sunrise);
        chartArch.mEndLabel = sdf.format(sunset);

        Calendar nowCalendar = currentDate();
        long timeSinceMidnight = timeIntervalFromMidnight(nowCalendar.getTime(), nowCalendar);
        long timeToSunrise = timeIntervalFromMidnight(sunrise, nowCalendar);
        long timeToSunset = timeIntervalFromMidnight(sunset, nowCalendar);
        // When sunrise and sunset fall at the same time of day the result is infinity, which the
        // clamp below turns into 1.
        float scale = timeToSunset - timeToSunrise != 0 ? (float) (timeSinceMidnight - timeToSunrise) / (timeToSunset - timeToSunrise) : Float.POSITIVE_INFINITY;
        if (scale < 0) {
            scale = 0;
        } else if (scale > 1) {
            scale = 1;
        }

        return scale;
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }

    /**
     * Returns the seconds from midnight of date's day, in the calendar's time zone, to date.
     * Example: date at 14:30 in the calendar's time zone gives 52200.
     */
    public long timeIntervalFromMidnight(Date date, Calendar calendar) {
        long now = date.getTime();

        // Only the time zone is borrowed; the clone keeps the caller's calendar unchanged.
        Calendar cal = (Calendar) calendar.clone();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return (now - cal.getTimeInMillis()) / 1000;
    }

    /**
     * Empty string when "title" is missing.
     */
    public String titleForChartProgress(ChartArch chartArch) {

        return mData.optString("title");
    }

    /**
     * Garden time zone first, then its mobile time zone, then UTC; TimeZone.getTimeZone falls back
     * to GMT for an unknown ID.
     */
    private Calendar currentDate() {
        Calendar calendar;
        String gardenTimezone = EdynApp.getInstance().getCurrentGarden().getTimezone();
        String gardenTimezoneMobile = EdynApp.getInstance().getCurrentGarden().getTimezoneMobile();
        if (null == gardenTimezone && null == gardenTimezoneMobile) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else if (null == gardenTimezone) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(gardenTimezoneMobile));
        } else {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(gardenTimezone));
        }
        return calendar;
    }

    /**
     * A code that matches none of these keeps resourceId 0.
     */
    private Bitmap moonPhaseBitmap(String phaseCode) {
        int resourceId = 0;

        if ("moon_full".equals(phaseCode)) {
            resourceId = R.drawable.moon_full;
        } else if ("moon_new".equals(phaseCode)) {
            resourceId = R.drawable.moon_new;
        } else if ("moon_waining_crescent".equals(phaseCode)) {
            resourceId = R.drawable.moon_waining_crescent;
        } else if ("moon_waining_gibbous".equals(phaseCode)) {
            resourceId = R.drawable.moon_waining_gibbous;
        } else if ("moon_waining_half".equals(phaseCode)) {
            resourceId = R.drawable.moon_waining_half;
        } else if ("moon_waxing_crescent".equals(phaseCode)) {
            resourceId = R.drawable.moon_waxing_crescent;
        } else if ("moon_waxing_gibbous".equals(phaseCode)) {
            resourceId = R.drawable.moon_waxing_gibbous;
        } else if ("moon_waxing_half".equals(phaseCode)) {
            resourceId = R.drawable.moon_waxing_half;
        }

        return BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), resourceId);
    }
}
