/*
 * Shows and edits one valve's three switches (valve on, smart watering, rain skip) and keeps them
 * in step with the stored ValveSetting. onCreate reads the valve id and the garden's sensor flag
 * from the arguments. refreshValveSettings then loads the stored setting, or builds defaults, and
 * overrides its availability flags from the sensor flag and the device's coordinates. updateUi
 * pushes that state into the switches with the change listeners detached, so only user toggles
 * reach saveSettings; that method PUTs the switch positions and, on success, stores the server's
 * settings and redraws. Switches for unavailable features get a touch listener that explains why
 * instead of toggling.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.SearchAddressActivity;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.models.ValveSetting;
import com.j256.ormlite.dao.Dao;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ValveSettingsFragment extends Fragment {

    // Android widgets
    private SwitchButton mSwitchValve;
    private SwitchButton mSwitchSmartWatering;
    private SwitchButton mSwitchRainDelay;
    private TextView mLabelValve;
    private TextView mLabelSmartWatering;
    private TextView mLabelRainDelay;

    /**
     * Working copy of the setting, replaced on each refreshValveSettings, so changes made to it
     * only last until the next reload.
     */
    private ValveSetting valveSetting;
    private String mValveId;
    private String mGardenId;
    /**
     * When false, every refresh marks smart watering unavailable with reason NO_SENSOR, whatever
     * the stored setting says.
     */
    private boolean mHasSensor;

    // Constants
    private static final int LIGHT_GRAY_COLOR = Color.parseColor("#d3d3d3");
    /**
     * Request code for the address search started from the no-location dialog; onActivityResult
     * matches on it.
     */
    public static final int SET_GARDEN_GEOLOCATION = 89;

    /**
     * Reason codes compared case-insensitively against the setting's disabled-reason fields to
     * pick the explanation shown to the user.
     */
    public static final String NO_LOCATION = "no_location";
    public static final String NO_SENSOR = "no_sensor";
    public static final String SENSOR_PROBLEM = "sensor_problem";

    /**
     * Creates a new instance of ValveSettingsFragment.
     *
     * @param gardenId The garden id.
     * @return A new instance of ValveSettingsFragment.
     */
    public static Fragment newInstance(String gardenId, String deviceId, boolean hasSensor) {

        // The keys written here are the ones onCreate reads back; renaming one side alone leaves
        // the field null or false.
        Fragment fragment = new ValveSettingsFragment();
        Bundle args = new Bundle();
        args.putString("gardenId", gardenId);
        args.putString("deviceId", deviceId);
        args.putBoolean("garden_has_sensor", hasSensor);
        fragment.setArguments(args);


        return fragment;
    }

    // Parent methods
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mValveId = getArguments().getString("deviceId");
        mGardenId = getArguments().getString("gardenId");
        mHasSensor = getArguments().getBoolean("garden_has_sensor");
        // Loaded here so valveSetting is non-null before onResume and the dialogs use it.
        refreshValveSettings();
    }
    private void refreshValveSettings() {
        // Null when nothing is stored for this device id; defaults follow.
        valveSetting = com.normefen.apps.edyn.models.ValveSetting.getValveSetting(getActivity(), mValveId);
        if (valveSetting == null) {
            //creating default settings
            valveSetting = new com.normefen.apps.edyn.models.ValveSetting();
            valveSetting.setDeviceId(mValveId);
            valveSetting.setValveEnabled(true);
            valveSetting.setRainSkipEnabled(true);
            valveSetting.setSmartAvailable(true);
        }
        //check if there are sensors in the garden.
        if(!mHasSensor) {
            valveSetting.setSmartDisabledReason(NO_SENSOR);
            valveSetting.setSmartAvailable(false);
        }
        //check if the device had the location.
        Device device = Device.getDevice(EdynApp.getInstance(),mValveId);
        if(device != null) {
            valveSetting.setRainSkipAvailable(deviceHasLocation(device));
            // The reason is written even when a location exists; showUnavailableRainSkipMessage
            // reads it only after the valve-disabled case.
            valveSetting.setRainSkipDisabledReason(NO_LOCATION);
        }

    }
    private boolean deviceHasLocation(Device device) {
        // Zero on either axis counts as no location: latitude 0.0 with longitude 12.5 returns
        // false.
        return device.getLatitude() != 0 && device.getLongitude() != 0;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause, so sync events
        // are handled only while this fragment is in the foreground.
        EventBus.getDefault().register(this);
        // Re-reads storage on every resume, picking up changes made while paused.
        onSettingsChanged();
    }
    public void onEvent(NotificationName name){
        // Only valve-setting sync notifications whose message is this valve's id trigger a reload.
        if (name.getName() == NotificationName.Name.kNotificationValveSettingSynced) {
            String deviceId = name.getMessage();
            if(mValveId.equals(deviceId)) {
                onSettingsChanged();
            }
        }
    }

    private void onSettingsChanged() {
        refreshValveSettings();
        updateUi();
    }

    private void updateUi() {
        // Listeners come off first because setCheckedImmediately would otherwise fire
        // checkedChangeListener and send a save for a change that came from storage.
        removeSwitchCheckedListener();
        //apply new state.
        if (valveSetting.isValveEnabled() != mSwitchValve.isChecked()) {
            mSwitchValve.setCheckedImmediately(valveSetting.isValveEnabled());
        }
        if (valveSetting.isSmartEnabled() != mSwitchSmartWatering.isChecked()) {
            mSwitchSmartWatering.setCheckedImmediately(valveSetting.isSmartEnabled());
        }
        if (valveSetting.isRainSkipEnabled() != mSwitchRainDelay.isChecked()) {
            mSwitchRainDelay.setCheckedImmediately(valveSetting.isRainSkipEnabled());
        }

        // Order matters: the smart-watering treatment reads mSwitchValve, so the valve switch must
        // be synced first. With the valve off and rain skip on, the valve treatment greys the rain
        // label, the rain treatment turns it white, then the smart treatment sees the valve off
        // and greys it again.
        activeValveTreatment(valveSetting.isValveEnabled());
        activeRainModeTreatment(valveSetting.isRainSkipEnabled());
        activeSmartWateringTreatment(valveSetting.isSmartEnabled());
        // Runs after the treatments because it overrides the alphas they set; with the valve on
        // but rain skip unavailable, activeValveTreatment sets 1 and this sets 0.5.
        checkFeaturesAvailabilities();
        // Reattached last so that only later user toggles are saved.
        attachSwitchCheckedListener();
    }

    private void checkFeaturesAvailabilities() {
        mSwitchRainDelay.setAlpha(valveSetting.isValveEnabled() && valveSetting.isRainSkipAvailable() ? 1f : 0.5f);
        // A null touch listener lets the switch toggle normally; otherwise checkedOnTouchListener
        // takes the release and shows the reason. Rain skip needs the valve enabled and rain skip
        // available; smart watering needs the valve enabled and smart watering available.
        mSwitchRainDelay.setOnTouchListener(valveSetting.isValveEnabled() && valveSetting.isRainSkipAvailable() ? null : checkedOnTouchListener);


        mSwitchSmartWatering.setAlpha(!valveSetting.isValveEnabled() || !valveSetting.isSmartAvailable() ? 0.5f : 1f);
        mSwitchSmartWatering.setOnTouchListener(!valveSetting.isValveEnabled() || !valveSetting.isSmartAvailable() ? checkedOnTouchListener : null);


    }

    @Override
    public void onPause() {

        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_valve_settings, container, false);

        mSwitchValve = (SwitchButton) rootView.findViewById(R.id.valveSwitchV);
        mSwitchSmartWatering = (SwitchButton) rootView.findViewById(R.id.valveSmartWateringSwitch);
        mSwitchRainDelay = (SwitchButton) rootView.findViewById(R.id.valveWateringSwitchV);

        // Both start blocked until the first updateUi in onResume replaces these listeners from
        // the loaded setting; the valve switch never gets a touch listener.
        mSwitchSmartWatering.setOnTouchListener(checkedOnTouchListener);
        mSwitchRainDelay.setOnTouchListener(checkedOnTouchListener);

        mLabelSmartWatering = (TextView) rootView.findViewById(R.id.valveSmartWateringV);
        mLabelValve = (TextView) rootView.findViewById(R.id.valveOnV);
        mLabelRainDelay = (TextView) rootView.findViewById(R.id.rainDelayV);

        mLabelValve.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        mLabelSmartWatering.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        mLabelRainDelay.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

        return rootView;
    }

    private void attachSwitchCheckedListener() {
        mSwitchValve.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchSmartWatering.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchRainDelay.setOnCheckedChangeListener(checkedChangeListener);
    }
    private void removeSwitchCheckedListener() {
        mSwitchValve.setOnCheckedChangeListener(null);
        mSwitchSmartWatering.setOnCheckedChangeListener(null);
        mSwitchRainDelay.setOnCheckedChangeListener(null);
    }
    /**
     * Each of these updates the labels for the new switch position and then saves all three switch
     * states, not only the one that changed.
     */
    private void activeValve(boolean isChecked) {
        activeValveTreatment(isChecked);
        saveSettings();
    }

    private void activeSmartWatering(boolean isChecked) {
        activeSmartWateringTreatment(isChecked);
        saveSettings();
    }

    private void activeRainMode(boolean isChecked) {
        activeRainModeTreatment(isChecked);
        saveSettings();
    }

    /**
     * Turns the rain switch on after a location was set, and saves only if the stored setting
     * still has rain skip off.
     */
    private void saveRainDelayStateToFirebase() {
        mSwitchRainDelay.setCheckedImmediately(true);
        if (!valveSetting.isRainSkipEnabled()) {
            saveSettings();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_GARDEN_GEOLOCATION:
                // Only a RESULT_OK from the address search turns rain skip on; a cancelled search
                // changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    saveRainDelayStateToFirebase();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void saveSettings() {
        User user = User.currentUser(EdynApp.getInstance());
        // PUT to this valve's resource, authorised with the current user's access token as a
        // bearer token.
        String putUrl = String.format("%svalves/%s", "https://api.valve.example/", mValveId);
        Header headers[] = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "Bearer " + user.getAccessToken())
        };
        JSONObject jsonObject = new JSONObject();
        try {
            // The payload takes the switch positions, not valveSetting, so it carries what the
            // user sees at the moment of the toggle.
            jsonObject
                    .put("id", mValveId)
                    .put("settings", new JSONObject()
                            .put("valveEnabled", mSwitchValve.isChecked())
                            .put("smartEnabled", mSwitchSmartWatering.isChecked())
                            .put("rainSkipEnabled", mSwitchRainDelay.isChecked())

                    );
        } catch (JSONException e) {
            Timber.e(e, "saveValveSettings:: Failed to build payload");
        }
        final StringEntity body = new StringEntity(jsonObject.toString(), "UTF-8");
        body.setContentType("application/json; charset=\"utf-8\"");
        EdynRestClient.getInstance().putFullUrl(putUrl, headers, body, "application/json",new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Timber.d("saveValveSettings.onSuccess. Response=%s", response);
                // Fields missing from the response read as false through optBoolean, so a settings
                // object without smartEnabled turns smart watering off locally.
                JSONObject valveSettings = response.optJSONObject("settings");
                if (valveSettings != null) {
                    valveSetting.setValveEnabled(valveSettings.optBoolean("valveEnabled"));
                    valveSetting.setRainSkipAvailable(valveSettings.optBoolean("rainSkipAvailable"));
                    valveSetting.setRainSkipEnabled(valveSettings.optBoolean("rainSkipEnabled"));
                    valveSetting.setSmartAvailable(valveSettings.optBoolean("smartAvailable"));
                    valveSetting.setSmartEnabled(valveSettings.optBoolean("smartEnabled"));

                    // The server's values are stored and reloaded through onSettingsChanged, so
                    // the switches end up showing what the server accepted; a save reporting zero
                    // changed rows leaves the UI as it is.
                    Dao.CreateOrUpdateStatus result=DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(valveSetting);
                    if (result.getNumLinesChanged() == 0) {
                        Timber.e("saveValveSettings.onSuccess Failed to save in DB %s",valveSetting);
                    } else {
                        Timber.d("saveValveSettings.onSuccess: data saved in DB");
                        onSettingsChanged();
                    }
                } else {
                    // A response without a settings object is only logged; the switches keep the
                    // user's positions.
                    Timber.e("saveValveSettings.onSuccess. Wrong Backend Response. StatusCode:%d, Response:%s", statusCode, response);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Timber.e(throwable,"saveSettings.onFailure StatusCode: %d, Error: %s", statusCode, errorResponse);
                // The switches go back to the stored settings.
                onSettingsChanged();
            }
        });


    }

    private void showDialogWithMessage(String message) {

        // Full-screen dialog whose background image depends on the valve state; only the valve-on
        // background is blurred.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_valve_settings_msg);
        ImageView image = (ImageView) dialog
                .findViewById(R.id.image);

        if (!valveSetting.isValveEnabled()) {
            image.setImageResource(R.drawable.valve_onboarding_background);
        } else {
            image.setImageResource(R.drawable.on_boarding_background);
            BlurBuilder.applyBackgroundBlur(image);
        }


        Button closeBut = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // if button is clicked, close the custom dialog
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView messageTxtV = (TextView) dialog.findViewById(R.id.messageTxtV);
        messageTxtV.setText(message);

        messageTxtV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        messageTxtV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        messageTxtV.setLineSpacing(0, 1.2f);
        closeBut.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());

        dialog.show();
    }

    private void showDialogWithMessage2(String message) {

        // Same look as showDialogWithMessage, plus a close control and an OK button that opens the
        // address search.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_valve_settings_msg2);
        ImageView image = (ImageView) dialog
                .findViewById(R.id.image);

        if (!valveSetting.isValveEnabled()) {
            image.setImageResource(R.drawable.valve_onboarding_background);
        } else {
            image.setImageResource(R.drawable.on_boarding_background);
            BlurBuilder.applyBackgroundBlur(image);
        }


        dialog.findViewById(R.id.closeButV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button okBut = (Button) dialog.findViewById(R.id.dialogButtonOK);

        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Started from the fragment, so the result returns to this fragment's
                // onActivityResult under SET_GARDEN_GEOLOCATION.
                startActivityForResult(
                        new Intent(getActivity(), SearchAddressActivity.class)
                                .putExtra("deviceId", mValveId),
                        ValveSettingsFragment.SET_GARDEN_GEOLOCATION);

            }
        });

        TextView messageTxtV = (TextView) dialog.findViewById(R.id.messageTxtV);
        messageTxtV.setText(message);

        messageTxtV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        okBut.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());

        dialog.show();
    }

    private void activeSmartWateringTreatment(boolean smartEnabled) {

        // When the valve switch is off this defers to activeValveTreatment(false), which greys
        // every label, so smartEnabled is ignored in that case.
        mLabelSmartWatering.setText("Smart Watering");
        //Can't enable SmartWatering in any case when Valve is OFF.
        if (!mSwitchValve.isChecked()) {
            //pass Valve unchecked treatment;
            activeValveTreatment(false);
        } else {
            mLabelSmartWatering.setTextColor(smartEnabled ? Color.WHITE : LIGHT_GRAY_COLOR);
        }

    }

    private void activeRainModeTreatment(boolean rainSkipEnabled) {

        // Only the label colour changes; switch alpha is left to activeValveTreatment and
        // checkFeaturesAvailabilities.
        mLabelRainDelay.setTextColor(rainSkipEnabled ? Color.WHITE : LIGHT_GRAY_COLOR);

    }

    private void activeValveTreatment(boolean valveEnabled) {
        mLabelValve.setText("Enable Valve");

        // The on branch leaves the rain label colour alone; activeRainModeTreatment sets it.
        if (valveEnabled) {

            mLabelValve.setTextColor(Color.WHITE);
            mLabelSmartWatering.setTextColor(Color.WHITE);
            mSwitchRainDelay.setAlpha(1f);
            mSwitchSmartWatering.setAlpha(1f);

        } else {

            mLabelValve.setTextColor(LIGHT_GRAY_COLOR);
            mLabelSmartWatering.setTextColor(LIGHT_GRAY_COLOR);
            mLabelRainDelay.setTextColor(LIGHT_GRAY_COLOR);
            mSwitchRainDelay.setAlpha(0.5f);
            mSwitchSmartWatering.setAlpha(0.5f);

        }

    }

    private String textForUnavailableSmartWatering() {

        // Checks in priority order: valve disabled, then sensor problem, then no sensor; any other
        // reason gives an empty string, shown as a blank message.
        return !valveSetting.isValveEnabled() ? getString(R.string.SMART_WATERING_VALVE_DISABLED) :
                SENSOR_PROBLEM.equalsIgnoreCase(valveSetting.getSmartDisabledReason()) ? getString(R.string.SMART_WATERING_SENSOR_PROBLEM) :
                        NO_SENSOR.equalsIgnoreCase(valveSetting.getSmartDisabledReason()) ? getString(R.string.SMART_WATERING_NEED_SENSOR) :"";
    }

    private void showUnavailableRainSkipMessage() {

        // Valve disabled wins over a missing location; for any other reason no dialog is shown.
        if (!valveSetting.isValveEnabled()) {
            showDialogWithMessage(getString(R.string.SMART_WATERING_VALVE_DISABLED));
        } else if (NO_LOCATION.equalsIgnoreCase(valveSetting.getRainSkipDisabledReason())) {
            showDialogWithMessage2(getString(R.string.RAIN_SKIPPING_NO_LOCATION));
        }
    }


    // Shows why a feature is unavailable on release and swallows the other gestures.
    private View.OnTouchListener checkedOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false on press lets the switch see ACTION_DOWN. On release the two known
            // switches show their explanation and the event is consumed. Every other action is
            // consumed too, so the switch's own handler never gets the move or release and cannot
            // toggle. A release on another view returns false.
            boolean result = false;
            int action = event.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_UP:

                    switch (v.getId()) {
                        case R.id.valveSmartWateringSwitch:
                            showDialogWithMessage(textForUnavailableSmartWatering());
                            result = true;
                            break;
                        case R.id.valveWateringSwitchV:
                            showUnavailableRainSkipMessage();
                            result = true;
                            break;
                    }
                    break;

                default:
                    result = true;
                    break;
            }
            return result;
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Attached only by attachSwitchCheckedListener, so it sees user toggles, and routes
            // each switch to its save path by view id.
            switch (buttonView.getId()) {
                case R.id.valveSwitchV:
                    activeValve(buttonView.isChecked());
                    break;
                case R.id.valveSmartWateringSwitch:
                    activeSmartWatering(buttonView.isChecked());
                    break;
                case R.id.valveWateringSwitchV:
                    activeRainMode(buttonView.isChecked());
                    break;
            }
        }
    };
}
