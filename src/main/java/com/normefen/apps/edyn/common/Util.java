/*
 * Holds stateless static helpers that each stand alone, so callers may use them in any order. They
 * cover pixel and rect geometry, bitmap cover-cropping, small UI chores such as dialogs and the
 * keyboard, input checks, and conversions between server epoch seconds, Dates and time zones.
 */
package com.normefen.apps.edyn.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.ScanResult;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.normefen.apps.edyn.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class Util {

    private Util() {
    }

    public static int applyDimension(int dp, Resources r) {
        // The cast truncates: 10dp at density 1.5 gives 15, but 3dp at density 1.75 gives 5.25,
        // which becomes 5.
        return (int) applyDimension((float) dp, r);
    }

    public static float applyDimension(float dp, Resources r) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static Point screenSize(Activity a) {
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Builds a rect from origin and size, like CGRectMake.
     */
    public static RectF makeRectF(float x, float y, float w, float h) {
        // Example: (10, 20, 30, 40) gives left 10, top 20, right 40, bottom 60.
        return new RectF(x, y, x + w, y + h);
    }

    public static float RectGetMinX(RectF r) {
        return r.left;
    }

    public static float RectGetMinY(RectF r) {
        return r.top;
    }

    public static float RectGetWidth(RectF r) {
        return r.width();
    }

    public static float RectGetHeight(RectF r) {
        return r.height();
    }

    public static float RectGetMidX(RectF r) {
        return r.centerX();
    }

    public static float RectGetMidY(RectF r) {
        return r.centerY();
    }

    /**
     * Scales src to cover newWidth x newHeight and crops the centre. Returns null for an empty
     * target size.
     */
    public static Bitmap scaleAndCropBitmap(Bitmap src, float newWidth, float newHeight) {
        if (src == null || newWidth < 1 || newHeight < 1) {
            return null;
        }
        // Takes the larger ratio so both sides cover the target, and centres the overflow.
        // Example: 200x100 into 100x100 gives scale max(0.5, 1) = 1, w = 200 and left = -50, so 50
        // pixels are cut from each side.
        float scale = Math.max(newWidth / src.getWidth(), newHeight / src.getHeight());
        float w = scale * src.getWidth();
        float h = scale * src.getHeight();
        float left = (newWidth - w) / 2;
        float top = (newHeight - h) / 2;
        // Target sizes are truncated to ints, so 99.7 becomes 99.
        Bitmap dest = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(src, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses v's window token, so v must be attached to a window for the keyboard to be hidden.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static boolean validateEmail(String email) {
        // The whole string must match the pattern, not merely contain an address.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns a selector showing d faded when the button is disabled, or null when d is null.
     */
    public static Drawable makeSelectorFromDrawable(Resources r, Drawable d) {
        if (d == null) {
            return null;
        }
        // Works on a mutated copy of the constant state, so the alpha change does not reach d or
        // other drawables sharing its state. Alpha 80 of 255 is about 31% opacity.
        Drawable disabled = d.getConstantState().newDrawable(r).mutate();
        disabled.setAlpha(80);
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first matching entry and the empty set matches every state,
        // so the disabled entry has to come first.
        selector.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        selector.addState(new int[]{}, d);
        return selector;
    }

    /**
     * The garden's time zone, or UTC while the garden has none yet.
     */
    public static TimeZone getTimezone(String id) {
        // getTimeZone returns GMT for an unrecognised id instead of failing.
        return TimeZone.getTimeZone(id == null ? "UTC" : id);
    }

    public static Date getNowDateInTimezone(TimeZone tz) {
        // A Date is an instant, so the result is the current time whatever tz is; tz only affects
        // the Calendar's fields, which are not read here.
        return Calendar.getInstance(tz).getTime();
    }

    public static Date getDateFromCalendar(Calendar c) {
        return c.getTime();
    }

    /**
     * d2 minus d1 in whole minutes, truncated toward zero.
     */
    public static long getDifferenceMinutes(Date d1, Date d2) {
        // Example: a difference of 150000 ms gives 2, and -90000 ms gives -1.
        return TimeUnit.MINUTES.convert(d2.getTime() - d1.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Server timestamps are epoch seconds.
     */
    public static Date longToDate(long t) {
        // Example: 86400 gives one day after the epoch.
        return new Date(t * 1000L);
    }

    public static String utcTime(long epochSeconds, String pattern) {
        // A new formatter per call avoids sharing the non-thread-safe SimpleDateFormat. Locale.US
        // keeps digits and names fixed whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(epochSeconds * 1000L));
    }

    /**
     * Distinct values of both arrays, ascending. A null array counts as empty.
     */
    public static int[] unionArrays(int[] a, int[] b) {
        TreeSet<Integer> set = new TreeSet<>();
        // Example: {3, 1} and {1, 2} give {1, 2, 3}; the TreeSet both removes duplicates and
        // sorts.
        for (int[] arr : new int[][]{a, b}) {
            if (arr != null) {
                for (int v : arr) {
                    set.add(v);
                }
            }
        }
        int[] result = new int[set.size()];
        int i = 0;
        for (int v : set) {
            result[i++] = v;
        }
        return result;
    }

    public static boolean hasSecurity(ScanResult r) {
        // A network counts as secured if its capabilities string names any of the three methods;
        // an open network names none.
        return r.capabilities.contains("WEP") || r.capabilities.contains("PSK") || r.capabilities.contains("EAP");
    }

    public static void showWarningDialog(Context c, String title, String message) {
        new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null).show();
    }

    public static void showSmartEnableWarning(Context c) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.smart_watering_on_title)
                .setMessage(R.string.smart_watering_on_message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static String memProfile() {
        Runtime rt = Runtime.getRuntime();
        // Used is the current heap size minus its free part, in KB; max is the limit the heap may
        // grow to.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
        return String.format(Locale.US, " [mem] used=%dKB max=%dKB", used, rt.maxMemory() / 1024);
    }
}
