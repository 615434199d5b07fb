/*
 * Shows either a list of device profiles or the info view for one device, over a blurred copy of
 * the default garden's weather background. doDeleteSensor sends a DELETE request to the API and,
 * without waiting for the reply, marks the garden (plain sensor) or the device row
 * (sensor-and-valve) as deleted in the local database. It then navigates away. If the request
 * later fails, the failure callback clears the deleted flag again and tells the user. The
 * STATE_RESTORE flag written in onSaveInstanceState keeps onCreate from adding a second fragment
 * when the activity is recreated.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.fragments.DeviceProfilesFragment;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceProfilesActivity extends Activity {

    /**
     * Bundle key set to true on save, so a recreated activity knows the fragment manager already
     * restored its fragments.
     */
    private static final String STATE_RESTORE = "state_restore";

    private static final String TAG = DeviceProfilesActivity.class.getSimpleName() + " [EDYN] ";

    /**
     * Target of the one-shot blur set up in applyBlur; assigned in onCreate before applyBlur runs.
     */
    private ImageView mBackgroundImageView;

    /**
     * hasSensorAndValve decides which local record is flagged. True flags only the GardenDevice
     * row and keeps the garden. False flags the whole garden, and if remainingGardens is at most 1
     * it sends the user to ChooseDeviceActivity.
     */
    public void doDeleteSensor(final String gardenId, final String deviceId,
                               final String deviceType, final boolean hasSensorAndValve,
                               final int remainingGardens) {

        Log.d(TAG, " [doDeleteSensor] ");

        // The current user's access token becomes the Bearer credential in the Authorization
        // header below.
        User mUser = User.currentUser(EdynApp.getInstance());

        /*
         * gardens/gid/devices
         */
        String url = String.format("gardens/%s/devices", gardenId);

        Log.d(TAG, String.format("DELETE(ing) device %s from GardenId=%s", deviceId, gardenId));

        // The device to remove travels in a JSON body of the DELETE, not in the URL, which names
        // only the garden. A JSONException here is only logged, leaving the body as {}.
        JSONObject json = new JSONObject();
        try {

            json.put("deviceId", deviceId);

        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }

        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        stringEntity.setContentType("application/json; charset=\"utf-8\"");

        // Both the entity and the header array declare JSON. The client call below also receives
        // "application/json" as its content type.
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader("Content-Type", "application/json");
        headers[1] = new BasicHeader("Authorization", "Bearer " + mUser.getAccessToken());

        // The request is asynchronous, so preemptivelyRemove below runs before any reply arrives.
        // By the time a failure comes back, this activity has usually finished or started
        // ChooseDeviceActivity.
        EdynRestClient.getInstance().delete(url, headers, stringEntity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int errorCode, Header[] headers, String responseString, Throwable throwable) {
                // Undo the local deletion first, then report. A dialog needs a live activity
                // window; once the activity is finishing the message falls back to an
                // application-context toast.
                Log.d(TAG, String.format("DELETE request to %s failed due to errorCode=%s & responseString=%s", getRequestURI(), errorCode, responseString), throwable);

                // Re-add to view for now.
                revertRemoval(gardenId, deviceId, deviceType, hasSensorAndValve);
                // Show a dialog while the activity is alive, otherwise a toast
                if (!DeviceProfilesActivity.this.isFinishing()) {

                    new AlertDialog.Builder(DeviceProfilesActivity.this)
                            .setTitle(R.string.ERROR)
                            .setMessage(R.string.failure_sensor_removal)
                            .setNegativeButton(R.string.CLOSE, null)
                            .show();

                } else {

                    Toast.makeText(EdynApp.getInstance(), R.string.failure_sensor_removal, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // On success nothing more is done, because the view and database were already
                // updated optimistically.
                Log.d(TAG, String.format("Received a response from the api %s", responseString));
            }
        });

        // Don't wait on edyn-api to respond. Blindly remove from view.
        // If remove failed notify and undo.
        preemptivelyRemove(gardenId, deviceId, deviceType, hasSensorAndValve, remainingGardens);
    }

    /**
     * handleAbort, handleBack and handleClose all take a View and go back with the same custom
     * slide animation.
     */
    public void handleAbort(View view) {
        onBackPressed();
    }

    public void handleBack(View v) {

        onBackPressed();
    }

    public void handleClose(View view) {

        onBackPressed();
    }

    /*
     * Override so we can apply our custom animation
     */
    @Override
    public void onBackPressed() {

        // The transition is overridden after super so that closing this activity slides out to the
        // right, mirroring the slide-in-left set in onCreate.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Adds rather than replaces into fragmentBloc. onCreate calls this only on a fresh start, so
     * at most one profile fragment is added.
     */
    private void addDeviceProfileFragment() {

        Log.d(TAG, " [addDeviceProfileFragment] ");
        Fragment deviceProfileFragment = DeviceProfilesFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragmentBloc, deviceProfileFragment, null);
        transaction.commit();
    }

    /**
     * Blurring waits for a pre-draw callback, so the ImageView has been laid out by the time
     * BlurBuilder runs.
     */
    private void applyBlur() {
        mBackgroundImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Blur the garden's weather background once the view is laid out
                    @Override
                    public boolean onPreDraw() {
                        // Remove ViewTreeObserver
                        mBackgroundImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // The listener is removed before the work, so the blur runs once per
                        // listener. Returning true lets the current frame draw. When the garden
                        // has no weather image, the view keeps whatever it already shows.
                        Garden garden = Garden.getDefaultGarden(getApplicationContext());
                        Bitmap bmp = garden.weatherBackgroundImage();
                        if (bmp != null) {
                            mBackgroundImageView.setImageBitmap(BlurBuilder.blur(mBackgroundImageView.getContext(), bmp));
                        }

                        return true;
                    }
                });
    }

    /**
     * hasValveSensor carries doDeleteSensor's hasSensorAndValve flag. For a plain sensor the
     * garden row gets deleted=true and the default garden may move. For a sensor-and-valve device
     * only the device row is flagged.
     */
    private void preemptivelyRemove(String gardenId, String deviceId, String deviceType,
                                    boolean hasValveSensor, int remainingGardens) {

        Log.d(TAG, " [preemptivelyRemove] ");
        // mark this garden as deleted in the db
        if (!hasValveSensor) {

            try {

                // Sets deleted on every Garden row whose gid matches. No match gives 0 updated
                // rows, which is only logged; database exceptions are logged and do not stop the
                // navigation below.
                Dao<Garden, Integer> gardenDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDao();
                UpdateBuilder<Garden, Integer> updateBuilder = gardenDao.updateBuilder();
                updateBuilder.updateColumnValue("deleted", true).where().eq("gid", gardenId);
                int updatedRows = updateBuilder.update();
                if (updatedRows == 0) {

                    Log.d(TAG, String.format("Error while marking garden %s as deleted", gardenId));
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            // If the removed garden is the current one, pick another garden
            // as default, or clear the default if none is left
            Garden selectedGarden = null;
            // The default garden is reassigned only when the removed garden is the current one.
            Garden currentGarden = EdynApp.getInstance().getCurrentGarden();
            if (currentGarden.getGid().equals(gardenId)) {
                List<Garden> gardens = Garden.getAllGardens(EdynApp.getInstance());
                // The first garden in getAllGardens' order whose gid differs wins. With gardens A
                // (current, removed), B and C, B becomes the default.
                for (Garden g : gardens) {
                    // look through the gardens and select the first garden that isn't
                    // the current garden
                    if (!g.getGid().equals(currentGarden.getGid())) {
                        selectedGarden = g;
                        Log.d(TAG, "SELECTED_GARDEN_KEY = " + selectedGarden.getGid());
                        break;
                    }
                }
                // if selected garden, notify the world
                if (selectedGarden != null) {
                    // The new gid is saved under default_garden_key and sent as the message of a
                    // selected-garden-changed event, so EventBus subscribers can switch to it. An
                    // empty string is stored when no other garden exists.
                    NotificationName.Name name = NotificationName.Name.kNotificationSelectedGardenChanged;
                    EdynApp.getInstance().savePref("default_garden_key", selectedGarden.getGid());
                    Garden.getDefaultGarden(EdynApp.getInstance());
                    NotificationName notification = new NotificationName(name);
                    notification.setMessage(selectedGarden.getGid());
                    EventBus.getDefault().post(notification);
                } else {
                    // selected garden is now null
                    EdynApp.getInstance().savePref("default_garden_key", "");
                }
            }
        } else {
            // mark sensor as deleted
            markGardenDeviceAsDeleted(deviceId, true);
        }

        // With remainingGardens 1 (or 0) and a plain sensor, no garden is left, so
        // ChooseDeviceActivity starts on a cleared task. With remainingGardens 3, or any
        // sensor-and-valve device, the user just goes back.
        if (remainingGardens <= 1 && !hasValveSensor) {
            startChooseDeviceActivity();
        } else {
            onBackPressed();
        }
    }

    /**
     * Shared by the removal and the undo. Passing true hides the device and false restores it. A
     * 0-row update is logged, not thrown.
     */
    private void markGardenDeviceAsDeleted(String deviceId, boolean deleted) {

        try {

            Dao<GardenDevice, String> gardenDeviceDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDeviceDao();
            UpdateBuilder<GardenDevice, String> updateBuilder = gardenDeviceDao.updateBuilder();
            updateBuilder.updateColumnValue("deleted", deleted).where().eq("deviceId", deviceId);
            int updatedRows = updateBuilder.update();
            if (updatedRows == 0) {

                Log.d(TAG, String.format("Error while marking Device %s as deleted", deviceId));
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Mirrors preemptivelyRemove's choice of record. The sensor-removal-failed event is posted
     * only in the garden branch, after the update succeeds; an exception skips it.
     */
    private void revertRemoval(String gardenId, String deviceId, String deviceType,
                               boolean hasValveSensor) {

        Log.d(TAG, " [revertRemoval] ");
        if (!hasValveSensor) {

            try {

                Dao<Garden, Integer> gardenDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDao();
                UpdateBuilder<Garden, Integer> updateBuilder = gardenDao.updateBuilder();
                updateBuilder.updateColumnValue("deleted", false).where().eq("gid", gardenId);
                int updatedRows = updateBuilder.update();
                NotificationName.Name name = NotificationName.Name.kNotificationSensorRemovalFailed;
                NotificationName notification = new NotificationName(name);
                EventBus.getDefault().post(notification);

                if (updatedRows == 0) {
                    Log.d(TAG, String.format("Error while marking garden %s as deleted", gardenId));
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

        } else {

            // Sensor-and-valve case: only the device row was flagged, so only it is restored.
            markGardenDeviceAsDeleted(deviceId, false);
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the whole back stack. ChooseDeviceActivity becomes
     * the only screen, and finish() also ends this one.
     */
    private void startChooseDeviceActivity() {

        Log.d(TAG, " [startChooseDeviceActivity] ");
        Intent chooseDeviceIntent = new Intent(DeviceProfilesActivity.this, ChooseDeviceActivity.class);
        chooseDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chooseDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooseDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(chooseDeviceIntent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");
        // Apply custom animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_device_profiles);

        mBackgroundImageView = (ImageView) findViewById(R.id.backgroundV);

        applyBlur();

        // Runs on a fresh start, or when a saved bundle lacks the restore flag.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_RESTORE, false)) {

            // If requested show the device info view, else show the device profile view
            if (getIntent().getBooleanExtra("device_info", false)) {

                // Show the device view
                String gardenId = getIntent().getStringExtra("gardenId");
                getIntent().getStringExtra("deviceId");
                String gardenName = getIntent().getStringExtra("gardenName");
                // remainingGardens defaults to 0 when the extra is absent, which counts as no
                // garden left in preemptivelyRemove's navigation check.
                int remainingGardens = getIntent().getIntExtra("remainingGardens", 0);
                DeviceProfilesFragment.showDeviceInfoFragment(DeviceProfilesActivity.this, gardenId, gardenName, remainingGardens, false);

            } else {

                // Show the device profile view
                addDeviceProfileFragment();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the flag is in the bundle that onCreate reads back after
        // recreation.
        outState.putBoolean(STATE_RESTORE, true);
        super.onSaveInstanceState(outState);
    }

}
