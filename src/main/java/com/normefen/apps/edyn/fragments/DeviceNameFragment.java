/*
 * Provides one step of the blink-up setup flow, asking the user to name a new sensor or valve.
 * newInstance stores the device type, the step position and the step count. onCreateView picks the
 * layout by type, sets the progress bar and prefills the field from the "name" entry of the shared
 * UpdateManager metadata. The host calls blinkMoveNextStep to validate the field: an empty name
 * shows an alert and returns false, while a non-empty one is stored with the device's time zone id
 * and returns true. Pressing Done on the keyboard calls the host's handleAction(null).
 */
package com.normefen.apps.edyn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.IMoveToNextStep;

import java.util.Calendar;

import timber.log.Timber;

public class DeviceNameFragment extends Fragment implements IMoveToNextStep {

    private final static String TAG = DeviceNameFragment.class.getSimpleName() + " [GARDENAPP] ";
    /**
     * Assigned in onCreateView, so blinkMoveNextStep may only be called after the view exists.
     */
    private EditText mDeviceNameV;
    /**
     * Parsed from the arguments in onCreateView and read by showAlertDialog.
     */
    private GardenDevice.DeviceType mDeviceType;

    /**
     * The type is stored as text and parsed back with valueOf, so its string form must equal the
     * enum constant name.
     */
    public static Fragment newInstance(GardenDevice.DeviceType deviceType, int position, int count) {
        Fragment fragment = new DeviceNameFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        args.putString("deviceType", deviceType.toString());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The valve gets its own wording; any other type gets the garden wording.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mDeviceType == GardenDevice.DeviceType.valve) {
            builder.setTitle(R.string.name_your_valve).setMessage(R.string.valve_provide_name_for_new_valve);
        } else {
            builder.setTitle(R.string.name_your_garden).setMessage(R.string.sensor_provide_name_for_new_sensor);
        }
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Hides the keyboard first. An empty name keeps the user on this step behind an alert.
     * Otherwise the name and the default time zone id are written to the shared metadata and true
     * lets the host advance.
     */
    @Override
    public boolean blinkMoveNextStep() {

        boolean ret = false;

        Util.hideKeyboard(mDeviceNameV);
        // Only empty text is rejected; a name made only of spaces passes.
        if (TextUtils.isEmpty(mDeviceNameV.getText())) {
            showAlertDialog();
        } else {
            UpdateManager.getInstance().gardenMetaData.put("name", mDeviceNameV.getText().toString());
            UpdateManager.getInstance().gardenMetaData.put("timezone_mobile", Calendar.getInstance().getTimeZone().getID());
            Timber.d("BU MoveNextStep Garden name is %s", mDeviceNameV.getText());
            ret = true;
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final String deviceTypeStr = getArguments().getString("deviceType");
        mDeviceType = GardenDevice.DeviceType.valueOf(deviceTypeStr);

        // Defaults to the valve layout; every other type uses the sensor layout.
        int layoutId = R.layout.fragment_name_valve;
        if (mDeviceType != GardenDevice.DeviceType.valve) {
            layoutId = R.layout.fragment_name_sensor;
        }

        View rootView = inflater.inflate(layoutId, container, false);

        final Button actionButV = (Button) rootView.findViewById(R.id.actionButV);
        View close = rootView.findViewById(R.id.closeButV);
        close.setVisibility(View.INVISIBLE);
        Bundle args = getArguments();
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarV);
        // Progress is (position + 1) * 100 / count with integer division. For example, position 0
        // of 4 gives 25, the last position (3) gives 100, and position 0 of 3 gives 33. A count of
        // 0 would throw, so count must be positive.
        progressBar.setProgress((args.getInt("position") + 1) * 100 / args.getInt("count"));
        actionButV.setText(R.string.CONTINUE);
        mDeviceNameV = (EditText) rootView.findViewById(R.id.deviceNameV);

        mDeviceNameV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled. It hides the keyboard and asks the host, which
                // must be DeviceBlinkUpStepsActivity, to run its action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Util.hideKeyboard(mDeviceNameV);
                    DeviceBlinkUpStepsActivity activity = (DeviceBlinkUpStepsActivity) getActivity();
                    activity.handleAction(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Prefills any name already stored for this setup. A null name leaves the field empty, and
        // the cursor goes to the end of the text, or to 0 when the name is null.
        String gardenName = (String) UpdateManager.getInstance().gardenMetaData.get("name");
        mDeviceNameV.setText(gardenName);
        // Move the cursor to the end
        mDeviceNameV.setSelection(gardenName == null ? 0 : gardenName.length());

        /* typeface */
        final Button backButV = (Button) rootView.findViewById(R.id.backButV);
        backButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mDeviceNameV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        actionButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        final TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());

        final TextView subTitleV = (TextView) rootView.findViewById(R.id.subTitleV);
        subTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        final TextView helpV = (TextView) rootView.findViewById(R.id.helpV);
        helpV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

}
