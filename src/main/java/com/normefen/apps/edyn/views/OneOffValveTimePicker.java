/*
 * Extends the base valve time picker for a single watering with its own layout, a minute spinner
 * covering all 60 values, a default duration of 10, and a day spinner of 29 entries: "Today"
 * followed by the next 28 dates. The selected day index is kept as an offset in days. It is added
 * to mTodayCal, a calendar for today, only for the length of each calculation and is then
 * subtracted again. Day changes are reported to an OnDateChangedListener in milliseconds, while
 * getDateTime returns seconds.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

public class OneOffValveTimePicker extends ValveTimePicker {

    public static final int MINUTE_PICKER_MAX_VALUE = 59;
    public static final int MINUTE_PICKER_MIN_VALUE = 0;
    public static final int SINGLE_WATERING_DEFAULT_DURATION = 10;
    /**
     * Number of day entries, indices 0 (today) to 28.
     */
    private static final int MAX_DAYS = 29;
    private NumberPicker mDayOfMonthSpinner;
    private EditText mDayOfMonthSpinnerInput;

    /**
     * Days after today for the selected entry, equal to the day spinner's value.
     */
    private int mDayPosition;
    private Calendar mTodayCal;
    private OnDateChangedListener mOnDateChangedListener;

    public OneOffValveTimePicker(Context context) {
        super(context);
    }

    public OneOffValveTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneOffValveTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaches the inflated layout to this view; it must provide the dayOfMonth spinner that
        // init looks up.
        layoutInflater.inflate(R.layout.one_shoot_valve_time_picker, this, true);
    }

    @Override
    protected int format(int index) {
        return index;
    }

    @Override
    public void setDefaultTime() {
        // mTodayCal is null until init assigns it, so the timezone step is skipped before then.
        if (mTimezone != null && mTodayCal != null) {
            mTodayCal.setTimeZone(mTimezone);
        }
        super.setDefaultTime();
        // Rebuilds the day labels so they follow the current timezone; this does nothing while
        // mDayOfMonthSpinner is still null.
        initDayOfMonthSpinner();
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        // Displayed values are cleared before the range changes so the old label array never has
        // to match the new range, then replaced with one label per minute.
        mMinuteSpinner.setDisplayedValues(null);
        mMinuteSpinner.setMinValue(MINUTE_PICKER_MIN_VALUE);
        mMinuteSpinner.setMaxValue(MINUTE_PICKER_MAX_VALUE);
        mMinuteSpinner.setDisplayedValues(getDisplayedValues(MINUTE_PICKER_MIN_VALUE, MINUTE_PICKER_MAX_VALUE));
        mTodayCal = calendarInTimezone();

        mDefaultDuration = SINGLE_WATERING_DEFAULT_DURATION;
        // Runs before the day spinner is looked up, so its initDayOfMonthSpinner call does nothing
        // here; the explicit call below fills the spinner.
        setDefaultTime();

        mDayOfMonthSpinner = (NumberPicker) findViewById(R.id.dayOfMonth);
        mDayOfMonthSpinnerInput = getNumberPickerEdit(mDayOfMonthSpinner);

        if (mDayOfMonthSpinnerInput != null) {
            setIntFieldProperty(mDayOfMonthSpinner, "mMinWidth", spinnerWidth);

            try {
                // Reads NumberPicker's private wheel paint by reflection; if that fails, the
                // exception is dropped and the text colour and typeface lines after it are skipped
                // as well.
                Field f = mDayOfMonthSpinner.getClass().getDeclaredField("mSelectorWheelPaint");
                f.setAccessible(true);
                ((Paint) f.get(mDayOfMonthSpinner)).setColor(Color.WHITE);
                mDayOfMonthSpinnerInput.setTextColor(Color.WHITE);
                mDayOfMonthSpinnerInput.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                mDayOfMonthSpinner.invalidate();
            } catch (Exception e) {
            }
        }

        initDayOfMonthSpinner();

        mDayOfMonthSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {

                switch (picker.getId()) {
                    case R.id.dayOfMonth:
                        // newVal is the day offset, 0 to 28, because the spinner range starts at
                        // 0.
                        mDayPosition = newVal;
                        break;
                    default:
                        break;
                }
                notifyDateChanged();
            }
        });
    }

    private void initDayOfMonthSpinner() {
        if (mDayOfMonthSpinner != null) {
            mDayOfMonthSpinner.setDisplayedValues(null);
            mDayOfMonthSpinner.setMinValue(0);
            mDayOfMonthSpinner.setMaxValue(MAX_DAYS - 1);
            // Without wrapping, scrolling past the last date does not return to Today.
            mDayOfMonthSpinner.setWrapSelectorWheel(false);
            mDayOfMonthSpinner.setDisplayedValues(buildDisplayedValues(MAX_DAYS));
        }
    }

    private String[] getDisplayedValues(int min, int max) {
        String[] displayedValues = new String[max - min + 1];
        for (int i = 0; i < displayedValues.length; i++) {
            // Labels are zero-padded, e.g. 5 becomes "05"; the array has max - min + 1 entries,
            // which is 60 for the minute range.
            displayedValues[i] = String
                    .format("%02d", i);
        }
        return displayedValues;
    }

    private void notifyDateChanged() {
        if (mOnDateChangedListener != null) {
            // Shifts to the chosen day, reports it, then shifts back so mTodayCal keeps pointing
            // at today; with offset 3 the listener gets today plus 3 days in milliseconds.
            mTodayCal.add(Calendar.DAY_OF_MONTH, mDayPosition);
            Timber.d("Day Index=%s. Date + =%s", mDayPosition, mTodayCal.getTime());
            mOnDateChangedListener.onDateChanged(this, mTodayCal.getTimeInMillis());
            mTodayCal.add(Calendar.DAY_OF_MONTH, -mDayPosition);
            Timber.d("Day Index=%s. Date - =%s", mDayPosition, mTodayCal.getTime());
        }
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        mOnDateChangedListener = onDateChangedListener;
    }

    /*
     * getDateTime can be called instead getTime when we want to know the time
	 * in tick value
	 *
	 * @return time in tick value
	 */
    @Override
    public long getDateTime() {
        int[] toCal =
                {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

        // The results are discarded; each get makes the calendar compute its fields before the add
        // and sets below.
        for (Integer cal : toCal) {
            mTodayCal.get(cal);
        }
        mTodayCal.add(Calendar.DAY_OF_MONTH, mDayPosition);

        // The 12-hour HOUR field together with AM_PM is used, so the hour is reduced modulo 12: 12
        // becomes 0, which is Calendar's value for twelve o'clock in either half of the day.
        mTodayCal.set(Calendar.HOUR, getHours() % 12);
        mTodayCal.set(Calendar.MINUTE, getMinutes());
        mTodayCal.set(Calendar.SECOND, 0);
        mTodayCal.set(Calendar.MILLISECOND, 0);
        mTodayCal.set(Calendar.AM_PM, getAmPms());
        // Returned in seconds, unlike the milliseconds sent to the listener.
        long tick = mTodayCal.getTimeInMillis() / 1000;
        // Only the day offset is undone; the time fields set above stay on mTodayCal.
        mTodayCal.add(Calendar.DAY_OF_MONTH, -mDayPosition);
        return tick;
    }

    private String[] buildDisplayedValues(int itemCount) {
        String[] strings = new String[itemCount];
        final String TODAY = "Today";
        strings[0] = TODAY;
        SimpleDateFormat df = new SimpleDateFormat("MMM dd", Locale.US);
        if (mTimezone != null) {
            df.setTimeZone(mTimezone);
        }
        // Steps from the current instant one day per entry, so entry 1 is tomorrow; the
        // formatter's timezone, not this calendar's, decides the printed date.
        Calendar calendar = Calendar.getInstance();
        for (int i = 1; i < strings.length; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            strings[i] = df.format(calendar.getTime());
        }
        return strings;
    }

    /**
     * The callback used to indicate the user has changed the date.
     */
    public interface OnDateChangedListener {

        /**
         * Called upon a date change.
         * <p/>
         * timeInMiliSeconds picked tick value for the Edyn water hose from 1970 0:00 hrs
         */
        void onDateChanged(ValveTimePicker valveTimePicker, long timeInMiliSeconds);
    }
}
