/*
 * Schedules a single manual watering for the valve whose id arrives in the "deviceId" extra.
 * onCreate sets up a WateringView preview and a OneOffValveTimePicker in the current garden's
 * timezone, and picker listeners keep the preview's date, hour and duration labels in step. On
 * save, validateScheduledWatering rejects times that are in the past or fewer than
 * DEFAULT_WATERING_TRESHOLD minutes ahead in garden time. Otherwise a JSON body is POSTed to the
 * valve's waterings endpoint behind a progress dialog, and success closes the screen.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.views.OneOffValveTimePicker;
import com.normefen.apps.edyn.views.ValveTimePicker;
import com.normefen.apps.edyn.views.WateringView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OneOffWateringActivity extends Activity {
    /**
     * Measured in minutes and compared with deltaFromNow: a delta of 27 is rejected as too soon,
     * while 28 is accepted.
     */
    private static final long DEFAULT_WATERING_TRESHOLD = 28L;

    /**
     * Used both in the request URL and in every log line about the request.
     */
    private String mValveId;

	private WateringView mWateringInfo;
    private OneOffValveTimePicker mTimePicker;
    private Button mSaveButV;
    private Button mBackButV;
    /**
     * Set in saveWatering and dismissed by both response callbacks.
     */
    private Dialog mProgressDialog;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_off_watering);
		mValveId = getIntent().getStringExtra("deviceId");

        mBackButV = (Button)findViewById(R.id.backButV);
        mSaveButV = (Button)findViewById(R.id.saveButV);

        mSaveButV.setVisibility(View.VISIBLE);
        mSaveButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveWatering();
            }
        });
        mBackButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mSaveButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mWateringInfo = (WateringView)findViewById(R.id.watering_schedule_wrapper);
        mWateringInfo.hideActionBut();
        mWateringInfo.hideTopLine();
        mWateringInfo.setTitleLbl(getString(R.string.one_time_watering));
        String tz = EdynApp.getInstance().getCurrentGarden().getTimezone();
        // The view and the picker get the same zone, so the preview labels match what the picker
        // shows.
        mWateringInfo.setTimezone(Util.getTimezone(tz));

		// create a drawable to use as the person icon
		Drawable personDrawable = new IconicsDrawable(this)
				.icon(UpcomingWatering.personIcon())
				.color(Color.WHITE)
				.alpha(WateringView.ICON_TRANSPARENCY)
				.sizeDp(WateringView.ICON_SIZE);

			mWateringInfo.setStatusIcon(personDrawable);

        mTimePicker = (OneOffValveTimePicker)findViewById(R.id.OneOffvalveTimePicker);
        mTimePicker.setTimezone(Util.getTimezone(tz));
        mTimePicker.setDefaultTime();

        //First render of the date in the watering
        mWateringInfo.setDateLbl(mTimePicker.getDateTime() * 1000L);
        mTimePicker.setOnDateChangedListener(new OneOffValveTimePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(ValveTimePicker view, long milliseconds) {
                mWateringInfo.setDateLbl(milliseconds);
            }
        });


        //First render of the duration in the watering
        mWateringInfo.setDurationLbl(mTimePicker.getDurations() + " min");
        mWateringInfo.setHourLbl(mTimePicker.getDateTime() * 1000L);
        mTimePicker.setOnTimeChangedListener(new ValveTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(ValveTimePicker view, int hourOfDay, int minute, int ampm, int duration) {
                mWateringInfo.setDurationLbl(duration + " min");
                mWateringInfo.setHourLbl(mTimePicker.getDateTime() * 1000L);
            }
        });

    }

    private Dialog showProgressDialog(final Context context, final String theTitle, final String theMessage) {
        final ProgressDialog progDiag = ProgressDialog.show(context, theTitle,
                theMessage);
        // The user can dismiss the dialog by touching outside it while the request keeps running;
        // the callbacks still call dismiss.
        progDiag.setCanceledOnTouchOutside(true);
        return progDiag;
    }

    private void saveWatering() {
        // Kept in seconds for the payload; only the validation call gets milliseconds.
        final long timeInSeconds = mTimePicker.getDateTime();
        if (validateScheduledWatering(this, timeInSeconds * 1000L)) {
            final String message = getString(R.string.adding_single_watering);
            mProgressDialog = showProgressDialog(this, null, message);



            Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json"),
                    new BasicHeader("Authorization", EdynRestClient.constructAuthorizationHeader()) };
            final JSONObject payload = new JSONObject();

            try {
                // For example, a 10-minute duration at second 1700000000 gives
                // {"oneOff":true,"durationPlanned":10,"startTimePlanned":1700000000}.
                payload.put("oneOff", true).put("durationPlanned", mTimePicker.getDurations())
                        .put("startTimePlanned", timeInSeconds );
            } catch (JSONException e) {
                Timber.e(e, "Failed to build payload for /valves/%s/waterings", mValveId);
            }

            Timber.d("POST valve/:valveId/waterings payload = %s", payload);

            HttpEntity entity = new StringEntity(payload.toString(), "UTF-8");
            // The URL is a fixed base followed by valves/<valve id>/waterings.
            final String url = String.format("%svalves/%s/waterings", "https://api.valve.example/", mValveId);
            EdynRestClient.getInstance().postFullUrl(url, headers, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Timber.e(throwable, "Failed to POST /valves/%s/waterings", mValveId);

                    // The server's "message" field is appended when the error body has one;
                    // otherwise only the fixed text shows.
                    Toast.makeText(OneOffWateringActivity.this, "Failed to save the watering schedule\n"
                            + (errorResponse == null ? "" : errorResponse.optString("message", "")), Toast.LENGTH_LONG).show();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Timber.i("POST /valves/%s/waterings OK. %s", mValveId, response);
                    mProgressDialog.dismiss();
                    // Leaves the screen once the watering is saved.
                    onBackPressed();
                }
            });
        }
    }

    /**
     * To handle back
     * @param view the clicked view
     */
    public void handleBack(View view) {
        onBackPressed();
    }

    /**
     * Returns d2 minus d1 in whole minutes. TimeUnit.convert truncates toward zero, so 90 seconds
     * gives 1, and 30 seconds in the past gives 0 rather than a negative value.
     */
    public static long getDifferenceMinutes(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();

        return TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only when a current garden exists and the time is at least the threshold ahead.
     * Each rejection shows a warning dialog on the given context; a null garden is only logged.
     */
    public static boolean validateScheduledWatering(Context context, long timeInMilliseconds) {
        boolean result = false;
        // first confirm the date/time is valid
        final Garden garden = EdynApp.getInstance().getCurrentGarden();

        if (garden != null) {
            final TimeZone gardenTz = Util.getTimezone(garden.getTimezone());
            final Calendar gardenCalendar = Calendar.getInstance(gardenTz, Locale.US);

            // The current time and the scheduled time both go through the garden's timezone, so
            // their difference is taken on the same basis.
            final Date nowInGarden = Util.getNowDateInTimezone(gardenTz);
            gardenCalendar.setTimeInMillis(timeInMilliseconds);

            final Date theScheduledDateInGarden = Util.getDateFromCalendar(gardenCalendar);



            long deltaFromNow = OneOffWateringActivity.getDifferenceMinutes(nowInGarden, theScheduledDateInGarden); // in minutes
            // we need a difference of at least DEFAULT_WATERING_TRESHOLD minutes

            Timber.d("Scheduled watering event in the Garden is %s in the future", deltaFromNow);
            // Because of truncation, only times at least a full minute in the past land here;
            // times less than a minute past give 0 and fall into the too-soon branch.
            if (deltaFromNow < 0) { // in the past
                Util.showWarningDialog(context, "Error", "The date and time for the watering cannot be in the past.");
            } else if (deltaFromNow < DEFAULT_WATERING_TRESHOLD) { // tooSoon
                Util.showWarningDialog(context, "Watering Too Soon", "To conserve battery, the valve only connects to Wi-Fi a few times an hour. "
                        + "The watering you just attempted to schedule is too soon - please schedule it for at least 30 minutes from now.");
            } else {
                // schedule watering
                result = true;
            }
        } else {
            Timber.i("CURRENT GARDEN IS NULL!");
        }
        return result;

    }
}
