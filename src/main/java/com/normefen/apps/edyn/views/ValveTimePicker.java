/*
 * A FrameLayout control for picking a daily watering start time and a duration, built from four
 * NumberPicker wheels inflated from a layout: hour 1 to 12, minute in five-minute steps, AM or PM,
 * and duration in minutes. Each wheel change goes through one listener that stores the wheel's raw
 * value in a field and then reports the converted hours, minutes, AM/PM and duration to an
 * optional callback. Getters turn the stored values into minutes, text, or epoch seconds on the
 * current date in an optional time zone, and initWithData does the reverse. Reflection on private
 * NumberPicker fields restyles the wheels and removes their divider lines, and onDraw draws
 * replacement lines across the full width.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ValveTimePicker extends FrameLayout {

    private OnTimeChangedListener mOnTimeChangedListener;

    protected NumberPicker mMinuteSpinner;
    private NumberPicker mAmPmSpinner;
    private NumberPicker mHourSpinner;
    private NumberPicker mDurationSpinner;
    private EditText mHourSpinnerInput;
    private EditText mMinuteSpinnerInput;
    private EditText mAmPmSpinnerInput;
    private EditText mDurationSpinnerInput;
    /**
     * Raw wheel values as set by the listener or the setters; mMinutes holds the minute wheel
     * index (0 to 11), not minutes. All four stay 0 until initWithData, a setter or a user change
     * sets them.
     */
    private int mHours;
    private int mMinutes;
    private int mAmPms;
    private int mDurations;
    private TextView hourDivider;
    private TextView minDivider;
    private TextView durationDivider;
    /**
     * Reused by onDraw for both lines instead of being allocated on every draw.
     */
    private RectF rect = new RectF();
    private Paint mPaint;
    /**
     * Minutes added to the current time by setDefaultTime.
     */
    public static final int WATERING_START_TIME_OFFSET = 30; // min
    public static final int WATERING_DEFAULT_DURATION = 1;
    public static final int ALERT_WATERING_THRESHOLD = 28;
    public static final int DURATION_MIN_VALUE = 1;
    public static final int DURATION_MAX_VALUE = 180;
    private static final int SPINNER_WIDTH = 30;
    private static final String[] AM_PM_LABEL = { "AM", "PM" };
    /**
     * Receives values already converted by the getters, so minutes are real minutes (for example
     * 35), not the wheel index.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(ValveTimePicker view, int hours, int minutes, int amPm, int duration);
    }
    /**
     * Null means calendarInTimezone keeps the device's default time zone.
     */
    protected TimeZone mTimezone;
    protected int spinnerWidth;

    /**
     * Duration used by setDefaultTime; subclasses can replace it.
     */
    protected int mDefaultDuration = WATERING_DEFAULT_DURATION;

    public void setTimezone(TimeZone timezone) {
        this.mTimezone = timezone;
    }


    /**
     * Returns the first EditText child of the picker, or null when it has none; callers skip text
     * styling for that wheel on null.
     */
    protected EditText getNumberPickerEdit(NumberPicker numberPicker) {
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View view = numberPicker.getChildAt(i);
            if (view instanceof EditText) {
                return (EditText) view ;
            }
        }
        return null;
    }

    public ValveTimePicker(Context context) {
        super(context);
        init(null, 0);
    }

    public ValveTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ValveTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    protected void inflateLayout() {
        // Inflate the layout for the clock.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.valve_time_picker, this, true);
    }

    protected void init(AttributeSet attrs, int defStyle) {
        // FrameLayout skips onDraw by default, and onDraw here draws the selection lines.
        setWillNotDraw(false);

        inflateLayout();
        // Pixel width passed to each wheel's private mMinWidth field, converted from SPINNER_WIDTH
        // by Util.applyDimension.
        spinnerWidth = Util.applyDimension(SPINNER_WIDTH, getResources());

        mHourSpinner = (NumberPicker) this.findViewById(R.id.hour);
        mHourSpinnerInput = getNumberPickerEdit(mHourSpinner);
        // The width and colors are set only when the text field was found. Any reflection failure
        // is swallowed, so the wheel keeps its default look.
        if (mHourSpinnerInput != null) {
            setIntFieldProperty(mHourSpinner, "mMinWidth", spinnerWidth);
            try {
                // The selector wheel Paint draws the values that are not selected, so only
                // recoloring it together with the EditText makes every visible value white.
                Field f1 = mHourSpinner.getClass().getDeclaredField("mSelectorWheelPaint");
                f1.setAccessible(true);
                Paint paint = ((Paint) f1.get(mHourSpinner));

                paint.setColor(Color.WHITE);
                mHourSpinnerInput.setTextColor(Color.WHITE);
                mHourSpinnerInput.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                mHourSpinner.invalidate();
            } catch (Exception e) {
            }
        }
        mHourSpinner.setMinValue(1);
        mHourSpinner.setMaxValue(12);

        mMinuteSpinner = (NumberPicker) this.findViewById(R.id.minute);
        mMinuteSpinnerInput = getNumberPickerEdit(mMinuteSpinner);
        if (mMinuteSpinnerInput != null) {
            setIntFieldProperty(mMinuteSpinner, "mMinWidth", spinnerWidth);
            try {
                Field f1 = mMinuteSpinner.getClass().getDeclaredField("mSelectorWheelPaint");
                f1.setAccessible(true);
                Paint paint = ((Paint) f1.get(mMinuteSpinner));

                paint.setColor(Color.WHITE);
                mMinuteSpinnerInput.setTextColor(Color.WHITE);
                mMinuteSpinnerInput.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                mMinuteSpinner.invalidate();
            } catch (Exception e) {
            }
        }

        // The minute wheel stores indexes 0 to 11 and shows labels in five-minute steps.
        // getMinutes parses the label at the stored index, so index 7 gives "35" and then 35.
        mMinuteSpinner.setMinValue(00);
        mMinuteSpinner.setMaxValue(11);
        mMinuteSpinner.setDisplayedValues(new String[]{"00","05","10","15","20","25","30","35","40","45","50","55"});

        mAmPmSpinner = (NumberPicker) this.findViewById(R.id.ampm);
        // Unlike the hour and minute wheels, the AM/PM and duration wheels get the minimum width
        // even when no EditText child is found.
        setIntFieldProperty(mAmPmSpinner, "mMinWidth", spinnerWidth);
        mAmPmSpinnerInput = getNumberPickerEdit(mAmPmSpinner);
        if (mAmPmSpinnerInput != null) {
            try {
                Field f1 = mAmPmSpinner.getClass().getDeclaredField("mSelectorWheelPaint");
                f1.setAccessible(true);
                Paint paint = ((Paint) f1.get(mAmPmSpinner));

                paint.setColor(Color.WHITE);
                mAmPmSpinnerInput.setTextColor(Color.WHITE);
                mAmPmSpinnerInput.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                mAmPmSpinner.invalidate();
            } catch (Exception e) {
            }
        }

        mAmPmSpinner.setMinValue(0);
        mAmPmSpinner.setMaxValue(1);
        mAmPmSpinner.setDisplayedValues(AM_PM_LABEL);


        mDurationSpinner = (NumberPicker) this.findViewById(R.id.duration);
        // Durations are shown one to one (value 45 shows "45") within DURATION_MIN_VALUE to
        // DURATION_MAX_VALUE.
        mDurationSpinner.setFormatter(durationFormatter);
        setIntFieldProperty(mDurationSpinner, "mMinWidth", spinnerWidth);
        mDurationSpinnerInput = getNumberPickerEdit(mDurationSpinner);
        if (mDurationSpinnerInput != null) {
            try {
                Field f1 = mDurationSpinner.getClass().getDeclaredField("mSelectorWheelPaint");
                f1.setAccessible(true);
                Paint paint = ((Paint) f1.get(mDurationSpinner));

                paint.setColor(Color.WHITE);
                mDurationSpinnerInput.setTextColor(Color.WHITE);
                mDurationSpinnerInput.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                mDurationSpinner.invalidate();
            } catch (Exception e) {
            }
        }

        mDurationSpinner.setMinValue(DURATION_MIN_VALUE);
        mDurationSpinner.setMaxValue(DURATION_MAX_VALUE);

        // One shared listener serves all four wheels and tells them apart by view id.
        mHourSpinner.setOnValueChangedListener(onChangeListener);
        mMinuteSpinner.setOnValueChangedListener(onChangeListener);
        mDurationSpinner.setOnValueChangedListener(onChangeListener);
        mAmPmSpinner.setOnValueChangedListener(onChangeListener);

        hourDivider = (TextView) this.findViewById(R.id.hourDivider);
        hourDivider.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        minDivider = (TextView) this.findViewById(R.id.minDivider);
        minDivider.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        durationDivider = (TextView) this.findViewById(R.id.durationDivider);
        durationDivider.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        // The AM/PM wheel keeps its own divider; onDraw's lines are drawn across the whole width
        // either way.
        hideNumberPickerDivider(mHourSpinner);
        hideNumberPickerDivider(mMinuteSpinner);
        hideNumberPickerDivider(mDurationSpinner);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // Fill color for the two selection lines drawn in onDraw.
        mPaint.setColor(getResources().getColor(R.color.white_40));
    }

    public void setHoursInterval(int min, int max) {
        mHourSpinner.setMinValue(min);
        mHourSpinner.setMaxValue(max);
    }

    public void setMinutesInterval(int min, int max) {
        mMinuteSpinner.setMinValue(min);
        mMinuteSpinner.setMaxValue(max);
    }

    public void setHoursDividerText(String text) {
        hourDivider.setText(text);
    }

    public void setMinutesDividerText(String text) {
        minDivider.setText(text);
    }

    public void setDurationsDividerText(String text) {
        durationDivider.setText(text);
    }

    /**
     * Also keeps the given formatter in minuteFormatter; a null format is ignored.
     */
    public void setMinutesNumberFormatter(NumberPicker.Formatter format) {
        if (format != null) {
            mMinuteSpinner.setFormatter(format);
            minuteFormatter = format;
        }
    }

    public void setHoursNumberFormatter(NumberPicker.Formatter format) {
        if (format != null) {
            mHourSpinner.setFormatter(format);
        }
    }

    public void setDurationsNumberFormatter(NumberPicker.Formatter format) {
        if (format != null) {
            mDurationSpinner.setFormatter(format);
        }
    }

    private NumberPicker.Formatter durationFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Multiplying by one keeps the value, so getDurations parsing this text returns
            // mDurations unchanged.
            int temp = value * 1;
            return "" + temp;
        }
    };

    private NumberPicker.Formatter minuteFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Turns an index into padded minutes, for example 3 gives "15".
            int temp = value * 5;
            return String.format("%02d", temp);
        }
    };

    private NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Stores the wheel's raw value; for the minute wheel this is the index, which
            // getMinutes converts when notifying.
            switch (picker.getId()) {
                case R.id.hour:
                    mHours = newVal;
                    break;
                case R.id.minute:
                    mMinutes = newVal;
                    break;
                case R.id.ampm:
                    mAmPms = newVal;
                    break;
                case R.id.duration:
                    mDurations = newVal;
                    break;
                default:
                    break;
            }

            // Runs after every change, so the callback always sees all four current values, not
            // only the one that moved.
            notifyTimeChanged();
        }

    };

    private void notifyTimeChanged() {
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getHours(), getMinutes(), getAmPms(), getDurations());
        }
    }

    public int getHours(){
        return mHours;
    }

    public int getMinutes() {
        // Indexes the displayed labels with the stored index, so the index must stay within the
        // label array (0 to 11).
        return Integer.parseInt(mMinuteSpinner.getDisplayedValues()[mMinutes]);
    }
    public int getDurations() {
        // Goes through durationFormatter and parses its text back to an int.
        return Integer.parseInt(durationFormatter.format(mDurations));
    }

    public int getAmPms() {
        return mAmPms;
    }

    /**
     * Set the callback that indicates the time has been adjusted by the user.
     * @param onTimeChangedListener the callback, or null to remove it.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    private void hideNumberPickerDivider(NumberPicker picker) {
        try {
            // Nulling the private divider drawable stops the picker from drawing its own selection
            // lines; onDraw draws replacements. Failures are ignored.
            Field f = picker.getClass().getDeclaredField("mSelectionDivider");
            f.setAccessible(true);
            f.set(picker, null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One unit converted by Util.applyDimension; the top line uses this full height and the
        // bottom line half of it.
        int lineHeight = Util.applyDimension(1, getResources());

        // The private divider positions are relative to the hour wheel, so its top is added to
        // place the lines in this view. If reflection fails, getFieldProperty gives 0 and the line
        // sits at the wheel's top.
        int top = getFieldProperty("mTopSelectionDividerTop") + mHourSpinner.getTop();
        int bottom = top + lineHeight;
        rect.set(0, top, ValveTimePicker.this.getRight(), bottom);
        canvas.drawRect(rect, mPaint);


        // The bottom line ends at the divider bottom and reaches up half a line height, for
        // example a height of 3 gives top = bottom - 1.
        bottom = getFieldProperty("mBottomSelectionDividerBottom") + mHourSpinner.getTop();
        top = bottom - (int) (lineHeight / 2f);
        rect.set(0, top, ValveTimePicker.this.getRight(), bottom);
        canvas.drawRect(rect, mPaint);
    }


    /**
     * Reads an int field from the hour wheel only; the lines in onDraw assume the other wheels
     * share its geometry. Returns 0 on any failure.
     */
    private int getFieldProperty(String fieldName) {
        int value = 0;
        try {
            Field f = mHourSpinner.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            value = (Integer) f.get(mHourSpinner);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Unlike getFieldProperty, a failure here prints its stack trace rather than passing silently.
     */
    protected void setIntFieldProperty(NumberPicker target, String fieldName, int value) {
        try {
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * NumberPicker.setValue does not fire the change listener, so these setters update the fields
     * but do not notify the callback.
     */
    public void setHours(int hours) {
        mHours = hours;
        mHourSpinner.setValue(hours);
    }

    /**
     * Takes the wheel index, not minutes: 3 selects 15. initWithData takes real minutes instead.
     */
    public void setMinutes(int minutes) {
        mMinutes = minutes;
        mMinuteSpinner.setValue(minutes);
    }

    public void setDurations(int durations) {
        mDurations = durations;
        mDurationSpinner.setValue(durations);
    }

    public String getWateringTime() {
        int hour = getHours();
        int min = getMinutes();
        int ampm = getAmPms();

        // Minutes are not zero-padded here, for example 7, 35, PM gives "7:35PM".
        return hour + ":" + min + AM_PM_LABEL[ampm];
    }

    public String getTime() {
        int hour = getHours();
        int min = getMinutes();
        int ampm = getAmPms();

        // Locale.US keeps the digits ASCII; 7, 5, PM gives "7:05pm".
        return String.format(Locale.US, "%d:%02d%s", hour, min, AM_PM_LABEL[ampm].toLowerCase());
    }



    public String getWateringDuration() {
        return "" + getDurations() + " min";
    }

    public long getDateTime() {
        Calendar calendar = calendarInTimezone();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int oldhour = calendar.get(Calendar.HOUR_OF_DAY);
        int oldminute = calendar.get(Calendar.MINUTE);
        int oldsecond = calendar.get(Calendar.SECOND);
        int oldmillisecond = calendar.get(Calendar.MILLISECOND);

        int hour = getHours();
        int minute = getMinutes();
        int amPms = getAmPms();


        // hour % 12 maps 12 to 0 because Calendar.HOUR runs 0 to 11. With AM_PM set to 1, 12 PM
        // becomes noon, and with AM_PM 0, 12 AM becomes midnight.
        calendar.set(Calendar.HOUR, hour % 12);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Setting HOUR and AM_PM after reading the calendar makes them, rather than the earlier
        // HOUR_OF_DAY, decide the hour when the time is recomputed.
        calendar.set(Calendar.AM_PM, amPms);
        // Returns epoch seconds for the chosen time on the current date in the picker's time zone;
        // seconds and milliseconds are cleared first.
        return calendar.getTimeInMillis() / 1000;
    }

    protected Calendar calendarInTimezone() {
        //  Calendar.getInstance returns calendar based on Time zone on device (default)
        // we need to use calendar in time zone of the watering event
        Calendar calendar = Calendar.getInstance();
        // Without a time zone, Calendar.getInstance stays in the device default.
        if (mTimezone!=null) {
            calendar.setTimeZone(mTimezone);
        }
        return calendar;
    }

    /**
     * Takes real minutes and converts them to a wheel index; hours 1 to 12, amPms 0 or 1, and the
     * duration are used as given.
     */
    public void initWithData(int hours, int minutes, int amPms, int durations) {
        mHours = hours;
        mHourSpinner.setValue(mHours);

        // Minutes round down to the five-minute step, so 37 becomes index 7, shown as 35.
        mMinutes = format(minutes);
        mMinuteSpinner.setValue(mMinutes);

        mAmPms = amPms;
        mAmPmSpinner.setValue(mAmPms);

        mDurations = durations;
        mDurationSpinner.setValue(mDurations);
    }

    /**
     * Integer division maps minutes 0 to 59 onto indexes 0 to 11.
     */
    protected int format(int minutes) {
        return minutes / 5;
    }


    public void initWithData(long time, int durations) {

        Calendar calendar = calendarInTimezone();
        // The time argument is in epoch seconds, matching what getDateTime returns.
        calendar.setTimeInMillis(time * 1000);

        // Calendar.HOUR gives 0 to 11, so 12 o'clock comes out as 0; the spinner runs 1 to 12.
        int hours = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int amPm = calendar.get(Calendar.AM_PM);

        initWithData(hours, minute, amPm, durations);
    }

    public void setDefaultTime() {
        Calendar now = calendarInTimezone();
        // The offset is added before the fields are read, so 10:52 AM becomes 11:22 AM, which
        // initWithData rounds down to 11:20 AM.
        now.add(Calendar.MINUTE, WATERING_START_TIME_OFFSET);
        // Calendar.HOUR gives 12 o'clock as 0; the spinner runs 1 to 12.
        initWithData(now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR), now.get(Calendar.MINUTE), now.get(Calendar.AM_PM), mDefaultDuration);
    }

}
