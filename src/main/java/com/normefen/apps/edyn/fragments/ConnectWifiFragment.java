/*
 * Shows nearby Wi-Fi networks during a device setup step and saves the network the user picks. On
 * the first onActivityCreated it builds the adapter, asks for Wi-Fi to be turned on if it is off,
 * registers mReceiver for scan results and starts a scan. The receiver puts the results into the
 * adapter, and hideLoading then hides the spinner and enables the continue button, but only once
 * the adapter has data. onResume calls hideLoading again, blinkMoveNextStep writes the chosen
 * network to preferences, and onDestroy unregisters the receiver if it was registered.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.WifisAdapter;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.IMoveToNextStep;

import java.util.List;

import timber.log.Timber;

public class ConnectWifiFragment extends ListFragment implements IMoveToNextStep {

    /**
     * Makes adapter creation and scan setup run only once per instance, even if onActivityCreated
     * is called again.
     */
    private boolean firsTime = true;
    private WifisAdapter mAdapter;
    private GardenDevice.DeviceType mDeviceType;

    private Button mActionButV;
    private View mProgressBar;

    /**
     * Set right after registerReceiver and checked in onDestroy, so unregisterReceiver is only
     * called for a receiver that was actually registered.
     */
    private boolean mIsBroadcastRegistered;

    /**
     * Once a broadcast has arrived, onActivityCreated skips the Wi-Fi setup and scan.
     */
    private boolean mIsBroadcastReceived;
    private WifiManager mWifiManager;

    /**
     * Notification that the scan results are available
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the action check, so any delivered intent counts as received; the filter
            // only lets the scan-results action through.
            mIsBroadcastReceived = true;

            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // mWifiManager is assigned in onActivityCreated before the receiver is registered,
                // so it is set by the time a result arrives.
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                // put data in the adapter
                mAdapter.setData(scanResults);

                // If the scan gives an empty list, the adapter has no data, so the spinner stays
                // and the button stays disabled.
                hideLoading();

                Timber.i("BU List of Wi-Fis received %s", scanResults);
            }
        }
    };

    /**
     * position and count set the progress bar in onCreateView. deviceType is stored through
     * toString and read back with valueOf, so this relies on toString returning the constant's
     * name.
     */
    public static Fragment newInstance(GardenDevice.DeviceType deviceType, int position, int count) {
        Fragment f = new ConnectWifiFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        args.putString("deviceType", deviceType.toString());

        f.setArguments(args);

        return f;
    }

    private void hideLoading() {
        // onResume can call this before any scan result; then nothing changes. mAdapter exists by
        // then because onActivityCreated runs before onResume.
        if (mAdapter.hasData()) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            mActionButV.setEnabled(true);
        }

    }

    /**
     * Stores the selected network under wifi_bssid, wifi_ssid and wifi_pwd. With no selection
     * nothing is written and the step stays.
     */
    @Override
    public boolean blinkMoveNextStep() {
        // save sssid and pwd in shared preferences
        WifisAdapter.Item currentWifi = mAdapter.getSelectedItem();
        // Stays false when nothing is selected, so the log below then says "Protected".
        boolean isOpenWifi = false;

        if (currentWifi != null) {
            isOpenWifi = currentWifi.isOpenWifi();
            EdynApp.getInstance().savePref("wifi_bssid", currentWifi.getScanResult().BSSID);
            EdynApp.getInstance().savePref("wifi_ssid", currentWifi.getScanResult().SSID);
            EdynApp.getInstance().savePref("wifi_pwd", currentWifi.getPassword());

        }
        // The SSID is read back from preferences, so with no selection it logs whatever was saved
        // before.
        Timber.i("BU MoveNextStep - %s Wi-Fi (%s) is selected", (isOpenWifi ? "Opened" : "Protected"), EdynApp.getInstance().getPref("wifi_ssid"));
        return currentWifi != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (firsTime) {
            firsTime = false;
            mAdapter = new WifisAdapter(getActivity());
            setListAdapter(mAdapter);

            if (!mIsBroadcastReceived) {
                // The system service is taken from the application context, not the activity.
                mWifiManager = (WifiManager) this.getActivity().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                boolean wifiEnabled = mWifiManager.isWifiEnabled();
                if (!wifiEnabled) {
                    Timber.i("BU Wi-Fi not enabled. Trying to enable it");
                    mWifiManager.setWifiEnabled(true);
                }

                // Registered before startScan so the results broadcast cannot arrive before there
                // is a receiver for it.
                getActivity().registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                mIsBroadcastRegistered = true;

                mWifiManager.startScan();
                Timber.i("BU Wi-Fi scan started");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mIsBroadcastRegistered) {
            getActivity().unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide loading icon where necessary
        hideLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_connect_wifi, container, false);

        mActionButV = (Button) rootView.findViewById(R.id.actionButV);
        mActionButV.setText(R.string.CONTINUE);
        // Index 2 of the compound drawables is the right-hand one (left, top, right, bottom). It
        // is wrapped in a selector and put back in the same slot.
        mActionButV.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.makeSelectorFromDrawable(getResources(), mActionButV.getCompoundDrawables()[2]), null);

        // start the button as disabled
        mActionButV.setEnabled(false);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        Bundle args = getArguments();
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarV);
        // Progress shown as a percent of the steps, with integer division: position 1 of count 4
        // gives (1 + 1) * 100 / 4 = 50. A count of 0 throws ArithmeticException.
        progressBar.setProgress((args.getInt("position") + 1) * 100 / args.getInt("count"));

        // valueOf throws IllegalArgumentException if the string is not a constant name, including
        // the "" default used when the argument is missing.
        mDeviceType = GardenDevice.DeviceType.valueOf(getArguments().getString("deviceType", ""));
        // The valve type gets its own title and subtitle; every other type gets the general ones.
        if (mDeviceType == GardenDevice.DeviceType.valve) {
            ((TextView) rootView.findViewById(R.id.titleV)).setText(R.string.BLINKUP_PAGE_1_VALVE_TITLE);
            ((TextView) rootView.findViewById(R.id.subTitleV)).setText(R.string.BLINKUP_PAGE_1_VALVE_SUBTITLE);
        } else {
            ((TextView) rootView.findViewById(R.id.titleV)).setText(R.string.BLINKUP_PAGE_1_TITLE);
            ((TextView) rootView.findViewById(R.id.subTitleV)).setText(R.string.BLINKUP_PAGE_1_SUBTITLE);
        }

        ((Button) rootView.findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        ((TextView) rootView.findViewById(R.id.titleV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        ((TextView) rootView.findViewById(R.id.subTitleV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mActionButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter records the clicked row as the selection, and notifyDataSetChanged redraws
        // the rows so the choice shows.
        mAdapter.setClicked(position);
        mAdapter.notifyDataSetChanged();
    }
}
