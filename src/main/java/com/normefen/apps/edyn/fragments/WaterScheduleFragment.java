/*
 * Loads one valve's watering schedule from the server and shows it as an editable list.
 * onActivityCreated takes the valve id from the host activity's intent and starts the request. On
 * success the raw JSON is kept in preferences and turned into WateringEvent objects for the
 * adapter built in onCreateView, which Android runs before onActivityCreated. Time entries with
 * the same time of day and duration on different days merge into one event with several days. Save
 * and cancel swap places with back and add as the adapter enters and leaves editing, which it
 * reports through OnEventChangedListener.
 */
package com.normefen.apps.edyn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.WaterSchedulesAdapter;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.WateringEvent;
import com.normefen.apps.edyn.views.ButtonToRight;
import com.normefen.apps.edyn.views.ValveDaysHorizontalView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterScheduleFragment extends Fragment {
	protected static final String TAG = WaterScheduleFragment.class.getSimpleName() + " [EDYN] ";
	private String mValveId;
	private WaterSchedulesAdapter mAdapter;
	private ButtonToRight mAddEventV;
	private Button backButV, cancelButV, saveButV;
	
	/**
	 * Only save and cancel are routed here, and the adapter is handed the clicked view. Clicks
	 * from any other id fall through the switch and do nothing.
	 */
	private View.OnClickListener mOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancelButV:
			case R.id.saveButV:
				mAdapter.saveOrCancelClicked(v);
				break;	
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The valve id comes from the activity's intent extra, not from fragment arguments. If the
		// extra is absent it is null, and String.format writes the text null into the path.
		mValveId = getActivity().getIntent().getStringExtra("deviceId");
		retrieveWateringEvents();
	}

    private void retrieveWateringEvents() {
        // The valve id becomes the path segment between valves/ and /schedule, so id v1 gives
        // .../valves/v1/schedule.
        final String url = String.format("%svalves/%s/schedule", "https://api.valve.prod.example/", mValveId);
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Loading");
        // Touching outside closes only the dialog; the request keeps running and both callbacks
        // still call dismiss.
        progressDialog.setCanceledOnTouchOutside(true);

        // The request sends a JSON content type and the authorization value that EdynRestClient
        // builds.
        Header[] headers = {
				new BasicHeader("Content-Type", "application/json"),
				new BasicHeader("Authorization", EdynRestClient.constructAuthorizationHeader())};
        EdynRestClient.getInstance().getFull(url, headers, null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Failed to Retrieve Water Schedules", throwable);
                progressDialog.dismiss();
                // A 404 shows no error alert, so the list just stays empty. Other failure codes
                // show a connection error, unless the screen has been left.
                if(statusCode != HttpStatus.SC_NOT_FOUND && getActivity() != null)
                    new AlertDialog.Builder(getActivity()).setTitle("Error")
                            .setMessage(R.string.FAILED_TO_CONNECT_TO_SERVER).setPositiveButton(R.string.OK, null).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Retrieving Water Schedules succeed\n" + response.toString());
                progressDialog.dismiss();

                //saving schedule.json to preferences for future reference
                EdynApp.getInstance().savePref("schedule.json", response.toString());

                // mAdapter was assigned in onCreateView, which ran before onActivityCreated
                // started this request.
                List<WateringEvent> result = computeSchedulesFromServer(response);
                mAdapter.setData(result);
            }
        });
    }
	/**
	 * Each element i of the schedule array is one day, i days on from the weekday of createdOn.
	 * Each of its time entries either becomes a new event or adds that day to an existing event
	 * with the same time and duration. A ParseException can only come from createdOn, before any
	 * event is added, so in that case an empty list is returned.
	 */
	private List<WateringEvent> computeSchedulesFromServer(JSONObject response) {
		String createdOnJson = response.optString("createdOn");
		List<WateringEvent> events = new ArrayList<WateringEvent>();
		
		SimpleDateFormat sdf = null;
		try {
			// createdOn is read as UTC, with milliseconds and a literal Z after the time.
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date createdOn = sdf.parse(createdOnJson);

			//<JSONArray of schedules[ ]>
			JSONArray schedulesJson = response.optJSONArray("schedule");
			
			for (int i = 0; i < schedulesJson.length(); ++i) {
				//one schedule per day, offset i from the createdOn day
				JSONObject aScheduleJson = schedulesJson.optJSONObject(i);
				if (aScheduleJson == null) {
					continue;
				}

				JSONArray timesJson = aScheduleJson.optJSONArray("times");
				for (int j = 0; j < timesJson.length(); ++j) {
					JSONObject aTimeJson = timesJson.optJSONObject(j);
					Calendar cal = Calendar.getInstance(Locale.US);
					cal.setTime(createdOn);
					// Locale.US makes Sunday the first day of the week, so toDayIndex runs from 0
					// for Sunday to 6 for Saturday.
					int toDayIndex = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek());
					// The schedule offset is added and the sum wraps by the length of DAYS. For
					// example, createdOn on a Friday gives 5, and i = 3 gives 8 reduced modulo
					// DAYS.length.
					int[] day = {(toDayIndex + i ) % ValveDaysHorizontalView.DAYS.length};

					// A match is reused, so one time and duration shared by several days ends up
					// as a single event that holds all those days.
					WateringEvent wateringEvent = scheduleExist(createdOn, events, aTimeJson);
					
					if(wateringEvent != null){
						// Days and day state are both rewritten from the same union so they stay
						// in step.
						int[] unionDays = Util.unionArrays(wateringEvent.getDays(), day);
						wateringEvent.setDays(unionDays);
						wateringEvent.setAllDaysState(ValveDaysHorizontalView.convertDaysToDaysState(unionDays));
					}else{
						wateringEvent = new WateringEvent();
						wateringEvent.setAllDaysState(ValveDaysHorizontalView.convertDaysToDaysState(day));
						wateringEvent.setDays(day);
						String timeJson = aTimeJson.optString("time");
						int[] timeArray = parseTimeFromServer(timeJson);
						int hour = timeArray[0];
						int minute = timeArray[1];
						// The event time is the createdOn date in UTC with the parsed hour and
						// minute and zeroed seconds, stored in whole seconds. scheduleExist
						// rebuilds exactly this value to find matches.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
						calendar.setTime(createdOn);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						wateringEvent.setDatetime(calendar.getTimeInMillis() / 1000L);
						// optInt yields 0 when duration is missing.
						wateringEvent.setDuration(aTimeJson.optInt("duration"));
						events.add(wateringEvent);
					}
				}
			}
		} catch (ParseException e) {
			Log.e(TAG, "Computing schedules from server failed", e);
		}
		return events;
	}

	/**
	 * Reads hour and minute from a 7-character value: characters 1–2 are the hour and 4–5 the
	 * minute, so a value reading x08x30x gives {8, 30}. Any other length leaves {0, 0}, which is
	 * midnight.
	 */
	private int[] parseTimeFromServer(String timeJson) {
		int[] result = new int[2];
		if (timeJson.length() == 7) {
		
			String hourStr = timeJson.substring(1, 3);
			String minuteStr = timeJson.substring(4, 6);

			int hour = Integer.parseInt(hourStr);
			int minute = Integer.parseInt(minuteStr);
			
			result[0] = hour;
			result[1] = minute;
		}
		return result;
	}
	
	/**
	 * Returns the first collected event whose stored time and duration equal this entry's, or
	 * null. The time is built the same way as when an event is created, and stored seconds are
	 * scaled back to milliseconds. Because milliseconds were zeroed before dividing, equal times
	 * compare exactly equal.
	 */
	private WateringEvent scheduleExist(Date createdOn, List<WateringEvent> events, JSONObject aTimeJson) {
		String time = aTimeJson.optString("time");
		float duration = Float.parseFloat(aTimeJson.optString("duration"));

		int[] timeArray = parseTimeFromServer(time);
		int hour = timeArray[0];
		int minute = timeArray[1];
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(createdOn);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		for(WateringEvent event: events){
			float eventDuration = event.getDuration();
			long eventTime = event.getDatetime() * 1000L;
			if(calendar.getTimeInMillis() == eventTime && eventDuration == duration){
				return event;
			}
		}
		
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_water_schedule,
				container, false);

		ListView schedulesListV = (ListView) rootView
				.findViewById(R.id.schedulesListV);

		mAdapter = new WaterSchedulesAdapter();
		// The adapter is given the current garden's timezone.
		mAdapter.setTimezone(EdynApp.getInstance().getCurrentGarden().getTimezone());
		// done false means editing has started, so save and cancel show while back and add hide;
		// done true restores the normal buttons. The button fields are looked up later in this
		// method and are read only when the listener is called.
		mAdapter.setEventChangedListener(new OnEventChangedListener() {
			@Override
			public void onEventChanged(boolean done) {
				if(!done){
					saveButV.setVisibility(View.VISIBLE);
					cancelButV.setVisibility(View.VISIBLE);
					backButV.setVisibility(View.GONE);
					mAddEventV.setVisibility(View.GONE);
				}else{
					saveButV.setVisibility(View.GONE);	
					cancelButV.setVisibility(View.GONE);
					backButV.setVisibility(View.VISIBLE);
					mAddEventV.setVisibility(View.VISIBLE);
				}
			}
		});
		schedulesListV.setAdapter(mAdapter);

		mAddEventV = (ButtonToRight) rootView.findViewById(R.id.addEventV);
		// Adding an event switches the screen to editing. Edit and delete actions in the list are
		// disabled before the new event is added.
		mAddEventV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, " [addWateringEventClicked] ");
				backButV.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				saveButV.setVisibility(View.VISIBLE);	
				cancelButV.setVisibility(View.VISIBLE);
				mAdapter.disableEditDelActions(true);
				mAdapter.addWateringEvent();
			}
		});
		//scale the plus sign
		Drawable addDrawable = getResources().getDrawable(R.drawable.plus);
		// setCompoundDrawables uses the bounds as given, so they are set first at half the
		// intrinsic size, truncated; for example, 45×45 becomes 22×22.
		addDrawable.setBounds(0, 0, (int) (addDrawable.getIntrinsicWidth()  / 2.0f), (int) (addDrawable.getIntrinsicHeight() / 2.0f) );
		mAddEventV.setCompoundDrawables(null, null, addDrawable, null);
		
		backButV = (Button) rootView.findViewById(R.id.backButV);
		
		cancelButV = (Button) rootView.findViewById(R.id.cancelButV);
		saveButV = (Button) rootView.findViewById(R.id.saveButV);
		cancelButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
		saveButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
		backButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
		
		((TextView) rootView.findViewById(R.id.waterScheduleTxtV)).setTypeface(
				EdynApp.getInstance().getTypeFaceProximaNovaBold());
		
		saveButV.setOnClickListener(mOnclickListener);
		cancelButV.setOnClickListener(mOnclickListener);
		return rootView;
	}

	public interface OnEventChangedListener{
		public void onEventChanged(boolean done);
	}
}
