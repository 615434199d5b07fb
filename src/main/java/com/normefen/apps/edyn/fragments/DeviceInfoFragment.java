/*
 * Shows one garden's devices as a list, with a header and status rows for its sensor and its
 * valve, and offers delete and Wi-Fi change actions for them. onCreate reads the arguments and
 * loads the Device records. onActivityCreated then scans the garden's devices again, records
 * sensorId and valveId, and builds the rows. Those ids drive both actions: when the garden has
 * both devices a bottom-sheet picker chooses one, otherwise the single non-empty id is used
 * directly. A confirmed delete is handed to the host DeviceProfilesActivity. A confirmed Wi-Fi
 * change stores the garden id in shared UpdateManager metadata and starts
 * DeviceBlinkUpStepsActivity.
 */
package com.normefen.apps.edyn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.activities.WebViewActivity;
import com.normefen.apps.edyn.adapters.DeviceInfoAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.DeviceHistoryItem;
import com.normefen.apps.edyn.models.DeviceProfileListItem;
import com.normefen.apps.edyn.models.DeviceStatusItem;
import com.normefen.apps.edyn.models.GardenDevice;
import com.j256.ormlite.dao.ForeignCollection;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoFragment extends ListFragment {

    /**
     * Status type keys, read by index in both sections: 0 for the device's own status row, 1 for
     * network, 2 for battery; the valve section also reads index 0 for its valve status row.
     */
    private static final String[] STATUS_TYPES = new String[]{"sensor", "wifi", "battery"};
    private final static String TAG = DeviceInfoFragment.class.getSimpleName() + " [GARDENAPP] ";
    private DeviceInfoAdapter mAdapter;
    /**
     * Filled in onCreate and used there only, to find the Device record for each garden device.
     */
    private List<GardenDevice> mGardenDevices;
    private String mGardenId;
    private String mGardenName;
    /**
     * Not used here beyond being passed unchanged to doDeleteSensor on the host activity.
     */
    private int mRemainingGardens;
    /**
     * True only when the garden has both a sensor and a valve; it picks the picker dialog over a
     * direct confirmation in both actions.
     */
    private boolean mHasValveSensor;
    /**
     * Stays null when no garden device has the sensor type; the sensor section and history then
     * show rows without status data.
     */
    private Device mSensorDevice;
    private Device mValveDevice;
    /**
     * Empty means no device of that kind was found; the action handlers test this with
     * TextUtils.isEmpty. If several devices of a kind exist, the last one scanned wins.
     */
    private String sensorId = "";
    private String valveId = "";

    public DeviceInfoFragment() {
    }

    /**
     * The argument keys must match the ones onCreate reads back.
     */
    public static Fragment newInstance(String gardenId, String gardenName, int remainingGardens) {
        Fragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        args.putString("gardenId", gardenId);
        args.putString("gardenName", gardenName);
        args.putInt("remainingGardens", remainingGardens);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreate in the fragment lifecycle, so mSensorDevice and mValveDevice are already
     * loaded when the sections are built. Example: a garden with one sensor and one valve gets
     * eight rows (header plus three status rows per section), with the sensor section first, and
     * mHasValveSensor becomes true.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new DeviceInfoAdapter();
        setListAdapter(mAdapter);

        List<DeviceProfileListItem> items = new ArrayList<>(0);

        boolean hasSensor = false;
        boolean hasValve = false;

        // Devices are classified with isSensor/isValve here, while onCreate compares
        // getDeviceType, so the two scans use different checks.
        List<GardenDevice> gardenDevices = GardenDevice.gardenDevices(getActivity(), mGardenId);

        for (GardenDevice gardenDevice : gardenDevices) {
            if (gardenDevice.isSensor()) {
                hasSensor = true;
                sensorId = gardenDevice.getDeviceId();
            }
            if (gardenDevice.isValve()) {
                hasValve = true;
                valveId = gardenDevice.getDeviceId();
            }
        }

        mHasValveSensor = (hasSensor && hasValve);
        if (hasSensor) {
            initSensorSection(items, sensorId);
        }
        if (hasValve) {
            initValveSection(items, valveId);
        }

        mAdapter.setData(items);
    }

    /**
     * Reads the arguments and loads the Device record for each sensor-type and valve-type garden
     * device; a later device of the same type replaces an earlier one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mGardenName = args.getString("gardenName");
        mGardenId = args.getString("gardenId");

        mGardenDevices = GardenDevice.gardenDevices(getActivity(), mGardenId);
        for (GardenDevice gardenDevice : mGardenDevices) {
            if (gardenDevice.getDeviceType() == GardenDevice.DeviceType.sensor) {
                mSensorDevice = Device.getDevice(getActivity(), gardenDevice.getDeviceId());
            } else if (gardenDevice.getDeviceType() == GardenDevice.DeviceType.valve) {
                mValveDevice = Device.getDevice(getActivity(), gardenDevice.getDeviceId());
            }
        }

        mRemainingGardens = args.getInt("remainingGardens");
    }

    /**
     * The header title comes from mGardenName, which onCreate has already set; the two buttons
     * forward to the delete and Wi-Fi handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);

        final TextView headerTitleV = (TextView) rootView.findViewById(R.id.headerTitleV);
        final Button backButV = (Button) rootView.findViewById(R.id.backButV);
        headerTitleV.setText(mGardenName);

        headerTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        backButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        final Button deleteDeviceButV = (Button) rootView.findViewById(R.id.deleteDeviceButV);
        deleteDeviceButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        deleteDeviceButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDeleteDevice(view);
            }
        });

        final Button changeWifiButV = (Button) rootView.findViewById(R.id.changeWiFiButV);
        changeWifiButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        changeWifiButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleChangeWifi(view);
            }
        });

        return rootView;
    }

    /**
     * Only rows flagged as warnings react. getDeviceStatusItem sets that flag, and header and
     * history rows are built with it false.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final DeviceProfileListItem item = mAdapter.getItem(position);

        if (item.hasWarning()) {
            showWarningMessage(item);
        }
    }

    /**
     * Parses the timestamp as a long number, converts it with Util.longToDate and formats it as
     * two-digit month and day, four-digit year and a 12-hour time with an AM/PM marker, in the US
     * locale. It returns null for an empty string or when any step throws, for example on
     * non-numeric text.
     */
    private String formatHistoryDate(String timeStamp) {
        String result = null;

        if (TextUtils.isEmpty(timeStamp)) {
            result = null;
        } else {
            Date date = null;
            try {
                date = Util.longToDate(Long.parseLong(timeStamp));
                SimpleDateFormat sdf =
                        new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.US);
                result = sdf.format(date);
            } catch (Exception e) {
                Log.d(TAG, "Parsing History Date failed", e);
            }

        }
        return result;
    }

    /**
     * Builds a Status row. When deviceItem is null, only the type, title and icon are set.
     * Otherwise the summary serves as both the subtitle and the warning text.
     */
    private DeviceProfileListItem getDeviceStatusItem(int ic_status, String header, DeviceStatusItem deviceItem) {
        DeviceProfileListItem item = new DeviceProfileListItem();
        item.setmType(DeviceProfileListItem.Type.Status);
        item.setTitle(header);

        item.setDrawable(ic_status);
        if (deviceItem != null) {
            item.setSubTitle(deviceItem.getSummary());
            // Any status other than exactly "normal", null included, marks the row as a warning,
            // which makes it tappable.
            item.setWarning(!"normal".equals(deviceItem.getStatus()));
            item.setWarningMsg(deviceItem.getSummary());
            item.setTroubleshootingUrl(deviceItem.getTroubleshootingUrl());
        }
        return item;
    }

    /**
     * Both devices present: shows the picker, and each choice dismisses it before the confirmation
     * dialog. One device: the sensor is tried first, then the valve. If both ids are empty,
     * nothing happens.
     */
    private void handleChangeWifi(View view) {
        if (mHasValveSensor) {
            final DialogPlus dialog = DialogPlus.newDialog(getActivity())
                    .setContentHolder(new ViewHolder(R.layout.dialog_pick_device_type))
                    .setInAnimation(R.anim.slide_in_bottom)
                    .setOutAnimation(R.anim.slide_out_bottom)
                    .create();

            ((TextView) dialog.findViewById(R.id.titleTxtV)).setText(R.string.device_wifi_title);

            final Button sensorButV = (Button) dialog.findViewById(R.id.sensorButV);
            sensorButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
            sensorButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doConfirmChangeWifi(sensorId, "sensor");
                }
            });

            final Button valveButV = (Button) dialog.findViewById(R.id.valveButV);
            valveButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doConfirmChangeWifi(valveId, "valve");
                }
            });
            final Button cancelButV = (Button) dialog.findViewById(R.id.cancelButV);
            cancelButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Styling happens after the listeners are attached and before show, so the dialog
            // appears already styled.
            applyStyle(dialog);
            dialog.show();

        } else {
            // only one device
            if (!TextUtils.isEmpty(sensorId)) {
                doConfirmChangeWifi(sensorId, "sensor");
            } else if (!TextUtils.isEmpty(valveId)) {
                doConfirmChangeWifi(valveId, "valve");
            }

        }

    }

    /**
     * Sets typefaces on the title and the three buttons of the picker layout; both the delete and
     * the Wi-Fi pickers use it.
     */
    private void applyStyle(final DialogPlus dialog) {
        final TextView titleV = (TextView) dialog.findViewById(R.id.titleTxtV);
        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());

        final Button sensorButV = (Button) dialog.findViewById(R.id.sensorButV);
        sensorButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        final Button valveButV = (Button) dialog.findViewById(R.id.valveButV);
        valveButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        final Button cancelButV = (Button) dialog.findViewById(R.id.cancelButV);
        cancelButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
    }

    /**
     * deviceType is placed into the confirmation message. On confirm, the host activity is cast to
     * DeviceProfilesActivity, so the fragment must be hosted there or the cast throws.
     */
    private void doConfirmDeviceRemoval(final String deviceId, final String deviceType) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.CONFIRM)
                .setMessage(getActivity().getString(R.string.device_delete_confirmation, deviceType))
                .setNegativeButton(R.string.CANCEL, null) // dismisses by default
                .setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceProfilesActivity activity = (DeviceProfilesActivity) getActivity();
                        activity.doDeleteSensor(mGardenId, deviceId, deviceType, mHasValveSensor, mRemainingGardens);
                    }
                })
                .show();

    }

    /**
     * On confirm, the garden id is written to the shared metadata before the blink-up activity
     * starts, so the next screen can read it. The change_wifi flag, device id and type travel as
     * extras.
     */
    private void doConfirmChangeWifi(final String deviceId, final String deviceType) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.CONFIRM)
                .setMessage(getActivity().getString(R.string.device_change_wifi_confirmation, deviceType))
                .setNegativeButton(R.string.CANCEL, null) // dismisses by default
                .setPositiveButton(R.string.CHANGE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //CHANGE WiFi for selected Device
                        dialog.dismiss();
                        UpdateManager.getInstance().gardenMetaData.put("id", mGardenId);
                        startActivity(new Intent(getActivity(), DeviceBlinkUpStepsActivity.class).putExtra("change_wifi", true).putExtra("deviceId", deviceId).putExtra("deviceType", deviceType));
                    }
                })
                .show();

    }

    /**
     * Uses the same choice logic as handleChangeWifi but leads to the removal confirmation.
     */
    private void handleDeleteDevice(View view) {
        if (mHasValveSensor) {
            // Let user choose which device to delete
            final DialogPlus dialog = DialogPlus.newDialog(getActivity())
                    .setContentHolder(new ViewHolder(R.layout.dialog_pick_device_type))
                    .setInAnimation(R.anim.slide_in_bottom)
                    .setOutAnimation(R.anim.slide_out_bottom)
                    .create();

            ((TextView) dialog.findViewById(R.id.titleTxtV)).setText(R.string.device_delete_title);

            final Button sensorButV = (Button) dialog.findViewById(R.id.sensorButV);
            sensorButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doConfirmDeviceRemoval(sensorId, "sensor");
                }
            });

            final Button valveButV = (Button) dialog.findViewById(R.id.valveButV);
            valveButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doConfirmDeviceRemoval(valveId, "valve");
                }
            });
            final Button cancelButV = (Button) dialog.findViewById(R.id.cancelButV);
            cancelButV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            applyStyle(dialog);
            dialog.show();
        } else {
            // only one device
            if (!TextUtils.isEmpty(sensorId)) {
                doConfirmDeviceRemoval(sensorId, "sensor");
            } else if (!TextUtils.isEmpty(valveId)) {
                doConfirmDeviceRemoval(valveId, "valve");
            }

        }

    }

    /**
     * Adds a HISTORY header even when there is no sensor device, then one row per sensor history
     * item, with the message as title and the formatted date (possibly null) as subtitle. Valve
     * history is not read.
     */
    private void initHistorySection(List<DeviceProfileListItem> items) {
        ForeignCollection<DeviceHistoryItem> histories = null;

        if (mSensorDevice != null) {
            histories = mSensorDevice.getHistoryItems();
        }

        items.add(new DeviceProfileListItem(DeviceProfileListItem.Type.Header, 0, getResources().getString(R.string.HISTORY), null, false, null));

        if (histories != null) {
            for (DeviceHistoryItem history : histories) {
                items.add(new DeviceProfileListItem(DeviceProfileListItem.Type.History, 0, history.getMessage(), formatHistoryDate(history.getDate()), false, null));
            }
        }
    }

    /**
     * Indexes the sensor's statuses by type, where a later status of the same type replaces an
     * earlier one. Then it adds a header whose subtitle is the sensor id, followed by three status
     * rows. A missing type yields a null lookup and a bare row.
     */
    private void initSensorSection(List<DeviceProfileListItem> items, String sensorId) {

        Map<String, DeviceStatusItem> statusesByType = new HashMap<>();

        if (mSensorDevice != null) {
            ForeignCollection<DeviceStatusItem> statuses = mSensorDevice.getStatuses();
            for (DeviceStatusItem deviceStatusItem : statuses) {
                statusesByType.put(deviceStatusItem.getType(), deviceStatusItem);
            }
        }

        items.add(new DeviceProfileListItem(DeviceProfileListItem.Type.Header, 0, getResources().getString(R.string.SENSOR), sensorId, false, null));

        items.add(getDeviceStatusItem(R.drawable.ic_settings_sensor, getResources().getString(R.string.sensor_status), statusesByType.get(STATUS_TYPES[0])));
        items.add(getDeviceStatusItem(R.drawable.ic_settings_network, getResources().getString(R.string.network), statusesByType.get(STATUS_TYPES[1])));
        items.add(getDeviceStatusItem(R.drawable.ic_settings_battery, getResources().getString(R.string.battery), statusesByType.get(STATUS_TYPES[2])));

    }

    /**
     * Uses the same layout as the sensor section, built from the valve's statuses and with the
     * valve id in the header.
     */
    private void initValveSection(List<DeviceProfileListItem> items, String valveId) {

        Map<String, DeviceStatusItem> statusesByType = new HashMap<>();

        if (mValveDevice != null) {
            ForeignCollection<DeviceStatusItem> statuses = mValveDevice.getStatuses();
            for (DeviceStatusItem deviceStatusItem : statuses) {
                statusesByType.put(deviceStatusItem.getType(), deviceStatusItem);
            }
        }

        items.add(new DeviceProfileListItem(DeviceProfileListItem.Type.Header, 0, getResources().getString(R.string.VALVE), valveId, false, null));

        items.add(getDeviceStatusItem(R.drawable.ic_settings_valve, getResources().getString(R.string.valve_status), statusesByType.get(STATUS_TYPES[0])));
        items.add(getDeviceStatusItem(R.drawable.ic_settings_network, getResources().getString(R.string.network), statusesByType.get(STATUS_TYPES[1])));
        items.add(getDeviceStatusItem(R.drawable.ic_settings_battery, getResources().getString(R.string.battery), statusesByType.get(STATUS_TYPES[2])));
    }

    /**
     * Falls back to a fixed help page when the row has no troubleshooting URL, then opens the
     * chosen URL in WebViewActivity.
     */
    private void showWarningMessage(DeviceProfileListItem item) {
        String url = TextUtils.isEmpty(item.getTroubleshootingUrl()) ? "https://help.example/hc/en-us" : item.getTroubleshootingUrl();
        startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
    }

}
