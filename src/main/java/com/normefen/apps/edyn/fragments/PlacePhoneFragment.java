/*
 * One pairing step. onCreateView shows the step's progress and text for the device type.
 * waitForDevice snapshots the garden's existing devices, subscribes to the event bus and starts a
 * 90-second countdown. Each sync or single-device update re-reads the garden's devices, and the
 * first one of this step's type that is missing from the snapshot and already stored as a Device
 * ends the wait. stopWaiting removes the countdown and the subscription together on success, on
 * timeout and on destroy.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.NotificationName;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Blink-up step asking the user to hold the phone against the device's light reader. The host
 * starts the flash when the action button is tapped; a pairing then waits here until the new
 * device reaches the app through the sync (kNotificationPairedDeviceComplete) or the countdown
 * ends first (kNotificationBlinkUpCountDownEnded).
 */
public class PlacePhoneFragment extends Fragment {

    private static final String TAG = PlacePhoneFragment.class.getSimpleName() + " [EDYN] ";

    /**
     * Measured from waitForDevice; when it runs out, the countdown-ended notification is posted.
     */
    private static final long COUNTDOWN_MS = 90000;

    /**
     * The Handler is bound to the thread that creates the fragment, so mCountDown runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private String mGardenId;
    /**
     * Devices in the garden before the flash; a device counts as new only if its id is not in this
     * set.
     */
    private Set<String> mKnownDeviceIds = new HashSet<>();

    private Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, " [countDown] ended");
            // Stops first, so a sync arriving later can no longer post a paired notification after
            // the timeout.
            stopWaiting();
            EventBus.getDefault().post(new NotificationName(NotificationName.Name.kNotificationBlinkUpCountDownEnded));
        }
    };

    public static Fragment newInstance(GardenDevice.DeviceType deviceType, int position, int count) {
        Fragment fragment = new PlacePhoneFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        // Read back with DeviceType.valueOf, so the stored string must be the constant's name.
        args.putString("deviceType", deviceType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_place_phone, container, false);

        Bundle args = getArguments();
        ((ProgressBar) rootView.findViewById(R.id.progressBarV)).setProgress((args.getInt("position") + 1) * 100 / args.getInt("count"));

        TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        TextView subTitleV = (TextView) rootView.findViewById(R.id.subTitleV);
        // The arguments must come from newInstance; with no deviceType, valueOf gets an empty
        // string and throws.
        if (GardenDevice.DeviceType.valueOf(args.getString("deviceType", "")) == GardenDevice.DeviceType.valve) {
            titleV.setText(R.string.pair_place_phone_valve_title);
            subTitleV.setText(R.string.pair_place_phone_valve_subtitle);
        } else {
            titleV.setText(R.string.pair_place_phone_title);
            subTitleV.setText(R.string.pair_place_phone_subtitle);
        }

        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        subTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.helpV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.actionButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

    /**
     * Called before the flash: notes the garden's devices, then waits for a new one of this step's
     * type in that garden.
     */
    public void waitForDevice(String gardenId) {
        Log.d(TAG, " [waitForDevice] " + gardenId);
        mGardenId = gardenId;
        // Cleared so that a repeat call takes a fresh snapshot.
        mKnownDeviceIds.clear();
        for (GardenDevice gardenDevice : GardenDevice.gardenDevices(EdynApp.getInstance(), gardenId)) {
            mKnownDeviceIds.add(gardenDevice.getDeviceId());
        }
        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mHandler.postDelayed(mCountDown, COUNTDOWN_MS);
        // Disables the action button so the flash cannot be started again while waiting.
        setWaiting(true);
    }

    /**
     * The device has come when its garden, its garden link and its own node are all stored.
     */
    public void onEventMainThread(NotificationName notification) {
        // && binds tighter than ||, so this returns for any other notification name, and also when
        // the garden is not stored yet.
        if (notification.getName() != NotificationName.Name.kNotificationSingleDeviceUpdated
                && notification.getName() != NotificationName.Name.kNotificationGardensManagerSynced
                || Garden.getGarden(mGardenId) == null) {
            return;
        }
        GardenDevice.DeviceType type = GardenDevice.DeviceType.valueOf(getArguments().getString("deviceType", ""));
        for (GardenDevice gardenDevice : GardenDevice.gardenDevices(EdynApp.getInstance(), mGardenId)) {
            if (gardenDevice.getDeviceType() == type && !mKnownDeviceIds.contains(gardenDevice.getDeviceId())
                    && Device.getDevice(EdynApp.getInstance(), gardenDevice.getDeviceId()) != null) {
                Log.d(TAG, " [onEventMainThread] paired " + gardenDevice.getDeviceId());
                // Unsubscribes before posting, and the return after it, so a wait posts the paired
                // notification at most once.
                stopWaiting();
                NotificationName paired = new NotificationName(NotificationName.Name.kNotificationPairedDeviceComplete);
                paired.setMessage(mGardenId);
                EventBus.getDefault().post(paired);
                return;
            }
        }
    }

    private void stopWaiting() {
        mHandler.removeCallbacks(mCountDown);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        setWaiting(false);
    }

    private void setWaiting(boolean waiting) {
        // With no view, before creation or after destruction, the button is left alone; onDestroy
        // can call this after the view is gone.
        if (getView() != null) {
            Button actionButV = (Button) getView().findViewById(R.id.actionButV);
            actionButV.setEnabled(!waiting);
            actionButV.setText(waiting ? R.string.pair_waiting : R.string.pair_start);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending countdown and the bus subscription so neither outlives the fragment.
        stopWaiting();
        super.onDestroy();
    }
}
