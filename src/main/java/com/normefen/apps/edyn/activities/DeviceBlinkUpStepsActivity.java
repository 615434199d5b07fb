/*
 * Walks the user through pairing a sensor or valve, or through changing its Wi-Fi, page by page in
 * a pager that cannot be swiped. The device type and change_wifi extras choose the adapter and its
 * set of pages. handleAction moves forward, and when it reaches the place-phone page it calls
 * flash instead of turning the page. In a pairing, flash records the step to show on success and
 * makes the place-phone fragment wait for the garden. Its EventBus notification then either moves
 * to that step or opens help when the countdown ends. The last page saves the paired garden as the
 * default and restarts the dashboard.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.IDeviceBlinkUpStepsFragmentAdapter;
import com.normefen.apps.edyn.adapters.SensorBlinkUpStepsFragmentAdapter;
import com.normefen.apps.edyn.adapters.ValveBlinkUpStepsFragmentAdapter;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.EdynGeolocation;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.fragments.ConnectDeviceFragment;
import com.normefen.apps.edyn.fragments.PlacePhoneFragment;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.IMoveToNextStep;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;

import java.util.Map;

import blinkup.BlinkUp;
import de.greenrobot.event.EventBus;

/**
 * Pairing and change-Wi-Fi wizard. Steps move only through the step buttons: handleAction lets
 * the current step validate itself before going on.
 */
public class DeviceBlinkUpStepsActivity extends Activity {

    private static final String TAG = DeviceBlinkUpStepsActivity.class.getSimpleName() + " [EDYN] ";

    /**
     * Help answering RESULT_OK sends the wizard back to the connect-Wi-Fi page.
     */
    private static final int HELP_REQUEST_CODE = 1001;

    private ViewPager mPager;
    private IDeviceBlinkUpStepsFragmentAdapter mAdapter;
    private boolean mChangeWifi;
    private String mDeviceType;
    /**
     * Set by flash to the page after the place-phone step, before any device can report back; the
     * paired-device event jumps here.
     */
    private int mSuccessStep;
    /**
     * Garden id carried by the paired-device event; it becomes the default garden when a pairing
     * finishes.
     */
    private String mPairedGardenId;

    /**
     * ViewPager that ignores swipes.
     */
    public static class StepsPager extends ViewPager {
        public StepsPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Never taking touches means swipes cannot turn the page; only setCurrentItem, called
            // from the step buttons and events, moves it.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");
        setContentView(R.layout.activity_device_blink_up_steps);
        BlurBuilder.applyBackgroundBlur((ImageView) findViewById(R.id.backgroundV));

        // Any value other than "valve", including no extra at all, sets the wizard up for a
        // sensor.
        if (GardenDevice.DeviceType.valve.toString().equals(getIntent().getStringExtra("deviceType"))) {
            mAdapter = new ValveBlinkUpStepsFragmentAdapter(getFragmentManager());
            mDeviceType = GardenDevice.DeviceType.valve.toString();
        } else {
            mAdapter = new SensorBlinkUpStepsFragmentAdapter(getFragmentManager());
            mDeviceType = GardenDevice.DeviceType.sensor.toString();
        }
        mChangeWifi = getIntent().getBooleanExtra("change_wifi", false);
        if (mChangeWifi) {
            // Switched before setAdapter, so the pager is shown the change-Wi-Fi pages from the
            // start.
            mAdapter.setChangeWifiSteps();
        }
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter((PagerAdapter) mAdapter);
        // Registered for the life of the activity, up to onDestroy, so the place-phone step's
        // events can reach onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The place-phone step reports the paired device or the end of its countdown.
     */
    public void onEventMainThread(NotificationName notification) {
        if (notification.getName() == NotificationName.Name.kNotificationPairedDeviceComplete) {
            Log.d(TAG, " [onEventMainThread] paired into " + notification.getMessage());
            mPairedGardenId = notification.getMessage();
            mPager.setCurrentItem(mSuccessStep);
        } else if (notification.getName() == NotificationName.Name.kNotificationBlinkUpCountDownEnded) {
            Log.d(TAG, " [onEventMainThread] no device before the countdown ended");
            // When the countdown ends, help opens just as if the user had tapped the button; the
            // view argument is not used, so passing null works.
            handleHelp(null);
        }
    }

    public void handleAction(View view) {
        int current = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getRegisteredFragment(current);
        // A step that answers false has stayed, or has already moved on through a nested call.
        if (fragment instanceof IMoveToNextStep && !((IMoveToNextStep) fragment).blinkMoveNextStep()) {
            return;
        }
        if (fragment instanceof ConnectDeviceFragment) {
            // Only a new garden asks for the device name and the garden details.
            if ("-1".equals(UpdateManager.getInstance().gardenMetaData.get("id"))) {
                mAdapter.addGardenInfo();
            } else {
                mAdapter.removeGardenInfo();
            }
        }
        if (fragment instanceof PlacePhoneFragment) {
            // The place-phone page does not turn the page itself; the next page comes from
            // onFlashDone in a Wi-Fi change, or from the paired-device event in a pairing.
            flash(current + 1);
        } else if (current == mAdapter.getCount() - 1) {
            Log.d(TAG, " [handleAction] done");
            // A Wi-Fi change only closes the wizard. A pairing stores the paired garden as the
            // default and opens the dashboard in a fresh task, with nothing behind it.
            if (!mChangeWifi) {
                EdynApp.getInstance().savePref("default_garden_key", mPairedGardenId);
                startActivity(new Intent(this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            finish();
        } else {
            mPager.setCurrentItem(current + 1);
        }
    }

    public void handleBack(View view) {
        int current = mPager.getCurrentItem();
        // Back on the first page leaves the wizard; on any other page it goes back one page.
        if (current == 0) {
            finish();
        } else {
            mPager.setCurrentItem(current - 1);
        }
    }

    public void handleAbort(View view) {
        // Asks for confirmation first; only the positive button closes the wizard.
        new AlertDialog.Builder(this)
                .setMessage(R.string.BU_cancel_confirm)
                .setNegativeButton(R.string.dont_cancel, null)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    public void handleHelp(View view) {
        startActivityForResult(new Intent(this, PairingHelpActivity.class), HELP_REQUEST_CODE);
    }

    /**
     * A Wi-Fi change hands the chosen network to the known device and shows the next page. A
     * pairing first stores the garden details (a new garden gets its id here), then hands the
     * device the network, the user's token and the garden; the place-phone step waits for it.
     */
    private void flash(final int nextStep) {
        Log.d(TAG, " [flash] ");
        // Network name and password are read from preferences; a key that was never saved gives
        // null.
        final String ssid = EdynApp.getInstance().getPref("wifi_ssid");
        final String pwd = EdynApp.getInstance().getPref("wifi_pwd");
        if (mChangeWifi) {
            // A Wi-Fi change passes no token and no garden, because the device already belongs to
            // one.
            BlinkUp.flash(mDeviceType, ssid, pwd, null, null, new BlinkUp.Callback() {
                @Override
                public void onFlashDone() {
                    Log.d(TAG, " [onFlashDone] ");
                    mPager.setCurrentItem(nextStep);
                }
            });
            return;
        }
        Map<String, Object> meta = UpdateManager.getInstance().gardenMetaData;
        if ("-1".equals(meta.get("id"))) {
            // push().getKey() creates a new unique key on the client without writing anything. It
            // is stored back into the metadata, so "-1" is replaced before the garden is saved.
            meta.put("id", FirebaseManager.getInstance().getBaseFirebase().child("gardens").push().getKey());
        }
        final String gardenId = (String) meta.get("id");
        mSuccessStep = nextStep;
        ((PlacePhoneFragment) mAdapter.getRegisteredFragment(nextStep - 1)).waitForDevice(gardenId);
        UpdateManager.getInstance().updateGardenMeta(gardenId, meta, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase firebase) {
                Log.d(TAG, " [onComplete] garden meta " + (error == null ? "saved" : error.getMessage()));
                // The flash runs even when saving the metadata failed; the error is only logged.
                BlinkUp.flash(mDeviceType, ssid, pwd, User.currentUser(EdynApp.getInstance()).getAccessToken(), gardenId,
                        new BlinkUp.Callback() {
                            @Override
                            public void onFlashDone() {
                                Log.d(TAG, " [onFlashDone] ");
                            }
                        });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the location-settings prompt are passed on to the geolocation helper.
        if (requestCode == EdynGeolocation.LOCATION_SETTINGS_REQUEST_CODE) {
            EdynGeolocation.getInstance().handleActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == HELP_REQUEST_CODE && resultCode == RESULT_OK) {
            mPager.setCurrentItem(mAdapter.getConnectWifiStep());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EdynGeolocation.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
