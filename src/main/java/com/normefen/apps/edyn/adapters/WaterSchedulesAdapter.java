/*
 * Shows a garden valve's watering events as list rows and keeps the valve's schedule on the server
 * in step with them. Each row is either a read-only row or an edit row, chosen by the event's
 * edit-mode flag. A single click listener handles edit, cancel, save and delete, and the position
 * it records in currentPosition marks the row that save and cancel act on. Save and delete rebuild
 * the whole weekly schedule as JSON from the current event list and post it. Local state (removal,
 * merged list, leaving edit mode) changes only after the server reports success.
 */
package com.normefen.apps.edyn.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.fragments.WaterScheduleFragment;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.WateringEvent;
import com.normefen.apps.edyn.views.ValveDaysHorizontalView;
import com.normefen.apps.edyn.views.ValveTimePicker;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WaterSchedulesAdapter extends BaseAdapter {
    private static final String TAG = WaterSchedulesAdapter.class.getSimpleName() + " [EDYN] ";

    // The treshold (in minutes) below which a Watering event is considered too soon
    private static final long DEFAULT_WATERING_TRESHOLD = 28;
    /**
     * Date-format pattern in which H, M and Z are quoted literals around the hour and minute, so
     * 07:05 formats as H07M05Z.
     */
    private static final String TIME_FORMAT = "'H'HH'M'mm'Z'";
    /**
     * Events the rows are drawn from; setData stores the caller's list itself, and a successful
     * save swaps in mMergedWateringEvents.
     */
    private List<WateringEvent> mWateringEvents;
    /**
     * Built while the payload is assembled and held until the post succeeds, when it becomes the
     * shown list.
     */
    private List<WateringEvent> mMergedWateringEvents;
    private LayoutInflater mLayoutInflater;
    /**
     * Used for row time text and handed to a time picker only when its edit row is inflated.
     */
    private TimeZone mTimezone;
    /**
     * Rebuilt from scratch on every post; fillWateringDay and mergePayload write into it.
     */
    private JSONObject payload;
    private Dialog mProgressDialog;
    private WaterScheduleFragment.OnEventChangedListener onEventChangedListener;
    /**
     * While true, getView attaches no listener to the edit and delete buttons, so only the row
     * being edited reacts to clicks.
     */
    private boolean editDelButtonsDisabled;
    /**
     * Row the next save, cancel or payload build refers to; set by tagged button clicks and by
     * addWateringEvent.
     */
    private int currentPosition = 0;
    /**
     * Holder of the most recently bound edit row; save reads the chosen time, duration and days
     * from it.
     */
    private VHolder editItemHolder;
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //Get the position of the clicked button
            if (view.getTag() instanceof Integer) {
                // Only edit and delete buttons carry a position tag, so save and cancel reuse the
                // position left by the edit click or by addWateringEvent.
                currentPosition = (int) view.getTag();
            }
            final WateringEvent wateringEvent = getItem(currentPosition);

            switch (view.getId()) {
                case R.id.editWateringButV:
                    wateringEvent.setInEditMode(true);
                    // Keeps other rows from entering edit mode while this one is open.
                    editDelButtonsDisabled = true;
                    // Marks an existing event as persisted so a later cancel restores it rather
                    // than removing it.
                    wateringEvent.setPersisted(true);
                    // Snapshot that cancel's reset restores if the user backs out.
                    wateringEvent.makeCopy();
                    notifyDataSetChanged();
                    if (onEventChangedListener != null)
                        onEventChangedListener.onEventChanged(false);
                    break;

                case R.id.cancelButV:
                    // Restore all the changes
                    wateringEvent.reset();
                    wateringEvent.setInEditMode(false);
                    if (!wateringEvent.isPersisted()) {
                        mWateringEvents.remove(wateringEvent);
                    }
                    notifyDataSetChanged();
                    if (onEventChangedListener != null)
                        onEventChangedListener.onEventChanged(true);
                    break;

                case R.id.saveButV:
                    // Set all the properties
                    wateringEvent.setDatetime(editItemHolder.timePicker.getDateTime());
                    wateringEvent.setDuration(editItemHolder.timePicker.getDurations());
                    wateringEvent.setDays(editItemHolder.valveScheduleDaysV.getSelectedDays());
                    wateringEvent.setAllDaysState(editItemHolder.valveScheduleDaysV.getAllDaysState());
                    wateringEvent.setPersisted(true);
                    // The event stays in edit mode here; doPostWaterSchedule's success callback
                    // clears it once the server accepts the schedule.
                    wateringEvent.setInEditMode(true);
                    // Update the schedule
                    postWaterSchedule(wateringEvent, view.getContext(), false);
                    break;

                case R.id.deleteWateringButV:
                    final AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
                    alert.setTitle(R.string.CONFIRM)
                            .setMessage("Are you sure you want to delete this watering schedule?")
                            .setNegativeButton(R.string.CANCEL, null)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Passing true rebuilds the payload without this event and
                                    // skips the too-soon check.
                                    postWaterSchedule(wateringEvent, alert.getContext(), true);
                                }
                            })
                            .show();
                    break;

                default:

                    break;
            }
        }
    };

    public WaterSchedulesAdapter() {
        super();
        mWateringEvents = new ArrayList<>(0);
    }

    /**
     * Set the time zone
     *
     * @param tz time zone id
     */
    public void setTimezone(String tz) {
        mTimezone = Util.getTimezone(tz);
    }

    /**
     * Entry point for save and cancel clicks routed from outside the list; buttons are re-enabled
     * only after the click is handled.
     */
    public void saveOrCancelClicked(View view) {
        mOnclickListener.onClick(view);
        editDelButtonsDisabled = false;
    }

    public void disableEditDelActions(boolean disabled) {
        editDelButtonsDisabled = disabled;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Arguments are read as key, value pairs, so the count must be even; a failed put is logged
     * and the object is returned with the pairs put so far.
     */
    private JSONObject createJsonObject(Object... keyValue) {
        JSONObject body = new JSONObject();
        try {
            // Steps two at a time: key at i, value at i + 1.
            for (int i = 0; i < keyValue.length; i++, i++) {
                body.put(keyValue[i].toString(), keyValue[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return body;
    }

    /**
     * A null value yields an empty array, which is how createPayloadWithoutEvent starts its
     * schedule list.
     */
    private JSONArray createJsonArray(Object value) {
        JSONArray array = new JSONArray();
        try {
            if (value != null) array.put(value);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return array;
    }

    private Dialog showProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = ProgressDialog.show(context, title, message);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Builds the full weekly schedule: period 7 and a schedule array with one day object per
     * position, each holding its times. A null excludeEvent means a save, which first merges
     * events; a non-null one means a delete, which merges nothing and leaves that event out.
     */
    private void createPayloadWithoutEvent(WateringEvent excludeEvent) {
        payload = null;
        // This array is stored in payload by reference; mergePayload finds it again through
        // optJSONArray and fills it, so its length after the loop counts everything added.
        JSONArray schedulesArray = createJsonArray(null); // this is where the schedule for each day will be stored contains set of days
        payload = createJsonObject(
                "period", 7,
                "schedule", schedulesArray);

        // The event at currentPosition is the one folded into. Any other event with the same start
        // and duration is absorbed into it by a union of days and dropped from the merged list.
        // A delete merges nothing, so no other event goes with the deleted one.
        WateringEvent addedWateringEvent = mWateringEvents.get(currentPosition);
        mMergedWateringEvents = excludeEvent == null ? mergeWateringEventsIfNecessary(addedWateringEvent) : mWateringEvents;

        for (WateringEvent event : mMergedWateringEvents) {
            // With a null excludeEvent nothing is skipped.
            if (event.equals(excludeEvent))
                continue;
            mergePayload(event);
        }

        // If there's no content, delete the schedule key.
        if (schedulesArray.length() == 0) {
            payload.remove("schedule");
        }
    }

    /**
     * Returns the added event first, then every other event whose start or duration differs.
     * Matching events are folded into the added one by a union of days, which changes its days in
     * place. Example: A at 07:00 for 10 min on Monday, B at 07:00 for 10 min on Wednesday and
     * Friday, C at 08:00 gives [A on Monday, Wednesday, Friday; C].
     */
    private List<WateringEvent> mergeWateringEventsIfNecessary(WateringEvent addedWateringEvent) {
        final List<WateringEvent> events = new ArrayList<>();
        events.add(addedWateringEvent);
        for (WateringEvent event : mWateringEvents) {
            if (addedWateringEvent.equals(event))
                continue;
            if (isIdenticalSchedules(addedWateringEvent, event)) {
                final int[] days = Util.unionArrays(addedWateringEvent.getDays(), event.getDays());
                addedWateringEvent.setDays(days);
                addedWateringEvent.setAllDaysState(ValveDaysHorizontalView.convertDaysToDaysState(days));
            } else {
                events.add(event);
            }
        }
        return events;
    }

    private boolean isIdenticalSchedules(WateringEvent addedWateringEvent, WateringEvent event) {
        // Two events match only if both start time and duration are equal; days are not compared.
        return addedWateringEvent.getDatetime() == event.getDatetime() && addedWateringEvent.getDuration() == event.getDuration();
    }

    private void createPayload() {
        createPayloadWithoutEvent(null);
    }

    protected void postWaterSchedule(final WateringEvent wateringEvent, final Context context, final boolean isDeleted) {


        // Also applies to deletes, so an event with no days cannot be deleted through this path.
        if (wateringEvent.getDays().length == 0) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Error").setMessage("Please choose at least one day before proceeding.").setPositiveButton("OK", null).show();
        } else {
            // Only saves are checked; the user may still confirm with OK and post anyway.
            if (!isDeleted && !isScheduledWateringValid(wateringEvent)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("Watering Too Soon")
                        .setMessage("To conserve battery, the valve only connects to Wi-Fi a few times an hour. One of the recurring waterings you just scheduled is too soon, so that particular one may not take place until the recurrence pattern repeats.")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doPostWaterSchedule(wateringEvent, context, isDeleted);
                            }
                        });

                // Create the popup dialog and show it
                builder.show();

            } else {
                doPostWaterSchedule(wateringEvent, context, isDeleted);
            }
        }
    }

    /**
     * Posts the rebuilt schedule for the current garden's valve. On failure the list is left
     * unchanged; on success a delete removes the event, while a save ends edit mode and adopts the
     * merged list. The listener is called with true in both outcomes.
     */
    protected void doPostWaterSchedule(final WateringEvent wateringEvent, final Context context, final boolean isDeleted) {
        String msg = context.getString(R.string.adding_schedule);
        // Deletes show the updating message, saves the adding message.
        if (isDeleted)
            msg = context.getString(R.string.updating_schedule);
        mProgressDialog = showProgressDialog(context, null, msg);
        Header[] headers = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", EdynRestClient.constructAuthorizationHeader())
        };
        // Payload must be built before it is serialised below; it also fills mMergedWateringEvents
        // for a save.
        if (isDeleted)
            createPayloadWithoutEvent(wateringEvent);
        else
            createPayload(); // fill in the payload with data
        final String bodyStr = payload.toString();
        Log.d(TAG, "The watering schedule payload:\n" + bodyStr);
        // Create entity
        HttpEntity entity = new StringEntity(bodyStr, "UTF-8");
        // prepare url
        final String gardenId = EdynApp.getInstance().getCurrentGarden().getGid();
        // Valve id is looked up from the current garden and completes the schedule endpoint
        // address.
        final GardenDevice gardenDevice = GardenDevice.gardenDevice(context, gardenId, GardenDevice.DeviceType.valve);
        final String valveId = gardenDevice.getDeviceId();
        final String url = String.format("%svalves/%s/schedule", "https://api.valve.example/", valveId);
        wateringEvent.setGardenId(gardenId);
        wateringEvent.setValveId(valveId);
        // send Rest call
        EdynRestClient.getInstance().postFullUrl(url, headers, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Posting Watering Schedule failed", throwable);
                // Server error message, if any, is appended under the fixed text; a null error
                // body adds nothing.
                Toast.makeText(context, "Posting Watering Schedule failed" + "\n" + (null == errorResponse ? "" : errorResponse.optString("message", "")), Toast.LENGTH_LONG).show();
                mProgressDialog.dismiss();
                if (onEventChangedListener != null)
                    onEventChangedListener.onEventChanged(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Posting Watering Schedule succeed\n" + response.toString());
                mProgressDialog.dismiss();

                // Local state changes only here, after the server accepted the whole schedule.
                if (isDeleted) {
                    removeItem(wateringEvent);
                } else {
                    wateringEvent.setInEditMode(false);
                    // Replaces the list so events absorbed by the merge disappear from the rows.
                    mWateringEvents = mMergedWateringEvents;
                }
                notifyDataSetChanged();

                if (onEventChangedListener != null) {
                    onEventChangedListener.onEventChanged(true);
                }
            }
        });
    }

    private void removeItem(final WateringEvent event) {
        mWateringEvents.remove(event);
    }

    /**
     * Writes one event into every day slot, rotated so position 0 is today. With a US calendar
     * Sunday is index 0; on a Wednesday toDayIndex is 3, so if DAYS holds seven entries, indexes 3
     * to 6 fill positions 0 to 3 and indexes 0 to 2 fill positions 4 to 6.
     */
    private void mergePayload(WateringEvent wateringEvent) {
        final String time = Util.utcTime(wateringEvent.getDatetime(), TIME_FORMAT);

        // Duration is sent as a whole number; any fraction is dropped by the cast.
        final int duration = (int) wateringEvent.getDuration();

        final Calendar cal = Calendar.getInstance(Locale.US);
        // Uses the device's default time zone, not the garden's.
        final int toDayIndex = cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek();

        final JSONArray schedulesArray = payload.optJSONArray("schedule");
        int position = 0;
        for (int index = toDayIndex; index < ValveDaysHorizontalView.DAYS.length; index++) {
            fillWateringDay(wateringEvent, time, duration, schedulesArray, index, position);
            position++;
        }
        for (int index = 0; index < toDayIndex; index++) {
            fillWateringDay(wateringEvent, time, duration, schedulesArray, index, position);
            position++;
        }
    }

    /**
     * Ensures a day object exists at positionInArray even when the day is not selected, then
     * appends a time and duration entry to its times list only when the day at index is selected.
     */
    private void fillWateringDay(WateringEvent wateringEvent, String time, int duration, JSONArray schedulesArray, int index, final int positionInArray) {
        boolean[] days = wateringEvent.getAllDaysState();
        // Falls back to deriving day states from the day list when no state array was set.
        if (days == null)
            days = ValveDaysHorizontalView.convertDaysToDaysState(wateringEvent.getDays());
        boolean selected = days[index];
        JSONObject aDay = schedulesArray.optJSONObject(positionInArray);
        // Objects are created in position order, so each put extends the array by one.
        if (aDay == null) {
            try {
                aDay = new JSONObject();
                schedulesArray.put(positionInArray, aDay);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }
        if (selected) {
            JSONObject timeJson = createJsonObject(
                    "time", time,
                    "duration", duration);
            JSONArray timesJSON = aDay.optJSONArray("times");
            if (timesJSON == null) {
                try {
                    timesJSON = new JSONArray();
                    aDay.put("times", timesJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "", e);
                }
            }
            // Several events on the same day each add their own entry to that day's times array.
            timesJSON.put(timeJson);
        }
    }

    @Override
    public int getCount() {
        return mWateringEvents.size();
    }

    @Override
    public WateringEvent getItem(int position) {
        return mWateringEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Edit rows are type 0 and read-only rows type 1, matching the two layouts in inflateView.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).isInEditMode() ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VHolder holder;
        if (convertView == null) {
            if (mLayoutInflater == null) mLayoutInflater = LayoutInflater.from(parent.getContext());
            holder = new VHolder();
            int viewType = getItemViewType(position);
            convertView = inflateView(viewType, holder);
            convertView.setTag(holder);
        } else {
            holder = (VHolder) convertView.getTag();
        }

        final WateringEvent wateringEvent = getItem(position);

        // Cleared first because a recycled view still shows the previous row's days.
        holder.valveScheduleDaysV.clearSelection();
        if (wateringEvent.getDays() != null)
            holder.valveScheduleDaysV.setSelectedDays(wateringEvent.getDays());
        // If this view is in edit mode, init it with the watering schedule
        if (holder.timePicker != null && wateringEvent.isPersisted()) {
            // Only edit rows have a time picker: persisted events open with their saved time and
            // duration, new ones with the picker's default, and either way this holder becomes the
            // one save reads.
            holder.timePicker.initWithData(wateringEvent.getDatetime(), (int) (wateringEvent.getDuration() / 1f));
            editItemHolder = holder;
        } else if (holder.timePicker != null) {
            holder.timePicker.setDefaultTime();
            editItemHolder = holder;
        }
        if (holder.selectedTimeV != null)
            holder.selectedTimeV.setText(wateringEvent.formatTimeInTimezone(mTimezone));
        if (holder.selectedDurationV != null)
            holder.selectedDurationV.setText((int) wateringEvent.getDuration() + " min");

        // Positions tagged here are what the click listener reads into currentPosition.
        if (holder.editWateringButV != null)
            holder.editWateringButV.setTag(position);

        if (holder.deleteWateringButV != null)
            holder.deleteWateringButV.setTag(position);

        // Listeners are reattached or removed on each bind, so toggling the disabled flag takes
        // effect after the next data-set change.
        if (holder.editWateringButV != null && !editDelButtonsDisabled) {
            holder.editWateringButV.setOnClickListener(mOnclickListener);
        } else if (holder.editWateringButV != null && editDelButtonsDisabled) {
            holder.editWateringButV.setOnClickListener(null);
        }
        if (holder.deleteWateringButV != null && !editDelButtonsDisabled) {
            holder.deleteWateringButV.setOnClickListener(mOnclickListener);
        } else if (holder.deleteWateringButV != null && editDelButtonsDisabled) {
            holder.deleteWateringButV.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Must equal the number of types getItemViewType returns.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return mWateringEvents.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * A null list is ignored and keeps the current rows.
     */
    public void setData(List<WateringEvent> items) {
        if (items != null) {
            mWateringEvents = items;
            notifyDataSetChanged();
        }
    }

    /**
     * New event goes to the top with no days and in edit mode; currentPosition is set to 0 so save
     * and cancel target it. Saving it before picking a day shows the at-least-one-day error.
     */
    public void addWateringEvent() {
        if (mWateringEvents == null) mWateringEvents = new ArrayList<WateringEvent>();
        WateringEvent event = new WateringEvent();
        event.setDays(new int[]{});
        event.setInEditMode(true);
        mWateringEvents.add(0, event);
        currentPosition = 0;
        notifyDataSetChanged();
    }

    private View inflateView(int viewType, VHolder holder) {
        View view = null;
        switch (viewType) {
            case 0:
                // Create edit mode layout
                view = mLayoutInflater.inflate(R.layout.water_schedule_item_edit, null);
                // Edit layout fills only the days view and time picker in the holder.
                holder.valveScheduleDaysV = (ValveDaysHorizontalView) view.findViewById(R.id.valveScheduleDaysV);
                holder.valveScheduleDaysV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                holder.timePicker = (ValveTimePicker) view.findViewById(R.id.valveTimePicker);
                // Time zone must be set through setTimezone before this row is inflated for the
                // picker to receive it.
                holder.timePicker.setTimezone(mTimezone);
                view.findViewById(R.id.valveScheduleDaysV).setClickable(true);
                break;

            case 1:
                // Create view item layout
                view = mLayoutInflater.inflate(R.layout.water_schedule_item, null);
                // Read-only layout fills every holder field except the time picker.
                holder.selectedTimeV = (TextView) view.findViewById(R.id.selectedTimeV);
                holder.selectedDurationV = (TextView) view.findViewById(R.id.selectedDurationV);
                holder.valveScheduleDaysV = (ValveDaysHorizontalView) view.findViewById(R.id.valveScheduleDaysV);
                holder.editWateringButV = (Button) view.findViewById(R.id.editWateringButV);
                holder.deleteWateringButV = (ImageButton) view.findViewById(R.id.deleteWateringButV);
                holder.selectedTimeV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                holder.selectedDurationV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                holder.editWateringButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                holder.valveScheduleDaysV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
                // Day selection cannot be changed from a read-only row.
                view.findViewById(R.id.valveScheduleDaysV).setClickable(false);
                break;
        }
        return view;
    }

    public void setEventChangedListener(WaterScheduleFragment.OnEventChangedListener onEventChangedListener) {
        this.onEventChangedListener = onEventChangedListener;
    }

    /**
     * This is an optimized holder class for found views
     */
    private static class VHolder {
        /**
         * Fields not present in the inflated layout stay null.
         */
        public TextView selectedTimeV;
        public TextView selectedDurationV;
        public Button editWateringButV;
        public ImageButton deleteWateringButV;
        public ValveTimePicker timePicker;
        public ValveDaysHorizontalView valveScheduleDaysV;

    }

    /**
     * Return false if this watering event is scheduled for today (in the current garden's time zone)
     * and starts less than DEFAULT_WATERING_TRESHOLD minutes from now.
     */
    public static boolean isScheduledWateringValid(final WateringEvent wateringEvent) {
        // Considered too soon if start time drift less than this threshold
        boolean result = true;
        // Get the watering time
        long timeInMilliseconds = wateringEvent.getDatetime() * 1000L;
        // Event time is stored in seconds, hence the factor of 1000 above.
        Timber.d("getDateTime returns %s (in seconds)", wateringEvent.getDatetime());
        // Get the days setting
        boolean[] days = wateringEvent.getAllDaysState();
        if (days == null)
            days = ValveDaysHorizontalView.convertDaysToDaysState(wateringEvent.getDays());

        // Use the time zone of the current garden
        Garden garden = EdynApp.getInstance().getCurrentGarden();
        if (garden != null) {
            TimeZone gardenTz = Util.getTimezone(garden.getTimezone());
            // Today's index uses the garden's zone: with a US calendar Sunday is 0, so Wednesday
            // gives 3, which indexes the day-state array.
            final Calendar gardenCalendar = Calendar.getInstance(gardenTz, Locale.US);
            // convert the index
            int todayDayIndex = gardenCalendar.get(Calendar.DAY_OF_WEEK) - gardenCalendar.getFirstDayOfWeek();

            // Check if today is selected
            boolean todaySelected = days[todayDayIndex];
            Timber.d("Today index is %d selected %s.", todayDayIndex, todaySelected);

            final Date nowDateInGarden = Util.getNowDateInTimezone(gardenTz);
            Timber.d("nowDateInGarden %s.", nowDateInGarden);

            // Calendar is reused for the scheduled time after today's index has been read from it.
            gardenCalendar.setTimeInMillis(timeInMilliseconds);
            final Date theScheduledDateInGarden = Util.getDateFromCalendar(gardenCalendar);
            Timber.d("theScheduledDateInGarden %s.", theScheduledDateInGarden);

            // Minutes from now until the scheduled watering
            long deltaFromNow = Util.getDifferenceMinutes(nowDateInGarden, theScheduledDateInGarden);
            Timber.d("Scheduled watering event in the Garden is %s in the future", deltaFromNow);

            if (todaySelected) {
                // Only a watering later today and less than 28 minutes away fails: at 10:00 a
                // 10:20 start gives 20 and fails, 10:40 gives 40 and passes, 09:50 gives -10 and
                // passes.
                if (deltaFromNow > 0 && deltaFromNow < DEFAULT_WATERING_TRESHOLD) {
                    result = false;
                }
            }
        } else {
            // Without a current garden the event is treated as valid.
            Timber.i("CURRENT GARDEN IS NULL!");
        }

        return result;
    }
}
