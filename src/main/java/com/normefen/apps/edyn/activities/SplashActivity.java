/*
 * Shows an animated loading indicator, waits one second, then picks where the app goes next. With
 * no current user, it either logs in again with the saved user's credentials or opens the
 * walkthrough, unless a forced upgrade is in progress. With a current user, it registers on the
 * EventBus, starts a ten-second timer and replays any sticky event. A sync event then opens the
 * dashboard or first-device pairing, and an authentication failure shows a dialog that leads to
 * the login screen. The timer runs on its own thread and shares isTimerCanceled with
 * stopTimerTask. If it fires, it opens the dashboard when a garden exists, or else offers retry or
 * cancel.
 */
package com.normefen.apps.edyn.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.views.EdynActivityIndicatorDrawable;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName() + " [EDYN] ";
    /**
     * Delay in milliseconds between scheduling mSyncTookTooLong and its single run.
     */
    public static final int SYNC_TIMEOUT = 10 * 1000;

    /**
     * Created only in the current-user branch of onCreate, so stopTimerTask does nothing on every
     * other path.
     */
    private Timer mTookLongTimer;
    /**
     * Read by the timer task on the timer thread and set by stopTimerTask on the UI thread, which
     * is why it is atomic.
     */
    private AtomicBoolean isTimerCanceled = new AtomicBoolean(false);
    /**
     * Delay in milliseconds before the routing runnable posted in onCreate runs.
     */
    private static int SPLASH_TIMEOUT = 1 * 1000;
    private EdynActivityIndicatorDrawable mIndicatorAnim;
    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; onDestroy clears them.
     */
    private Handler mHandler = new Handler();

    /**
     * Scheduled once per activity in onCreate. A TimerTask can be scheduled only once, so a retry
     * from the dialog does not start a new timeout.
     */
    private TimerTask mSyncTookTooLong = new TimerTask() {
        @Override
        public void run() {
            Log.d(TAG, " [run] ");
            // Timer.cancel does not stop a run that has already begun, so the flag also covers a
            // sync that arrives at about the same moment.
            if (!isFinishing() && !isTimerCanceled.get()) {
                EdynApp mInstance = EdynApp.getInstance();
                // A garden already known locally is enough to continue to the dashboard without
                // waiting for the sync to finish.
                if (mInstance.hasAtleastOneGarden()) {
                    Log.d(TAG, " [hasAtleastOneDevice] ");
                    startActivity(new Intent(SplashActivity.this,DashboardActivity.class));
                    finish();
                } else {
                    Log.d(TAG, " [has no Garden] ");
                    mIndicatorAnim.stop();
                    // This task runs on the Timer thread, so the dialog is built and shown on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setTitle(R.string.failure_unable_to_reach_server)
                                    .setMessage(R.string.failure_connection_timed_out)
                                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The EventBus registration is still in place because
                                            // no event has unregistered it, so a sync after this
                                            // retry still routes through onEvent.
                                            dialog.dismiss();
                                            mIndicatorAnim.start();
                                            User mUser = User.currentUser(getApplicationContext());
                                            if (mUser != null) {
                                                EdynApp.getInstance().doLoginWithEmail(SplashActivity.this, mUser.getEmail(), mUser.getPassword(), false);
                                            }
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            } else {
                Log.d(TAG, " [Activity is finished OR TookLongTimer is cancelled] ");
            }
        }
    };

    /**
     * Called by EventBus, and called directly from onCreate for a sticky event. Unregistering
     * first means only the first sync or auth-failure event is handled. Later events fail the
     * isRegistered check. Other event names leave the registration in place.
     */
    @SuppressWarnings("unused")
    public void onEvent(final NotificationName event) {
        Log.d(TAG, " [onEvent] " + event);
        boolean isRegisteredEventBus = EventBus.getDefault().isRegistered(this);
        if (!isFinishing() && isRegisteredEventBus) {
            // Stops the timer first so the timeout task cannot also route or show its dialog after
            // the sync has been handled.
            if (event.getName() == NotificationName.Name.kNotificationGardensManagerSynced) {
                EventBus.getDefault().unregister(this);
                stopTimerTask();
                afterDevicesSync();
            } else if (event.getName() == NotificationName.Name.kNotificationUserFailedAuthentingFirebase) {
                EventBus.getDefault().unregister(this);
                // onFirebaseAuthFailed stops the timer itself.
                onFirebaseAuthFailed(event.getMessage());
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, " [onWindowFocusChanged] ");
        if (hasFocus) {
            mIndicatorAnim.start();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        Log.d(TAG, " [startActivity] " + intent.toString());
        mIndicatorAnim.stop();
        super.startActivity(intent);
    }

    /**
     * Like the other routes, this one finishes the splash, so Back does not return to it.
     */
    private void afterDevicesSync() {
        Log.d(TAG, " [afterDevicesSync] ");
        EdynApp mInstance = EdynApp.getInstance();
        // With no garden after the sync, the user is sent to pair a first device; otherwise to the
        // dashboard.
        if (!mInstance.hasAtleastOneGarden()) {
            pairFirstDevice();
        } else {
            startActivity(new Intent(SplashActivity.this,DashboardActivity.class));
        }
        finish();
    }

    /**
     * Reached only when there is neither a current user nor a saved user and no forced upgrade is
     * in progress.
     */
    private void goToOnboarding() {
        Log.d(TAG, " [goToOnboarding] ");
        startActivity(new Intent(SplashActivity.this, WalkThroughActivity.class));
        finish();
    }

    private void onFirebaseAuthFailed(String error) {
        Log.d(TAG, " [onFirebaseAuthFailed] " + error);

        // Stops the timer so its timeout dialog cannot appear on top of this one.
        stopTimerTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ERROR)
                .setMessage(getResources().getString(R.string.failure_token_expired))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(SplashActivity.this, LoginRegisterActivity.class));
                        finish();
                    }
                })
                .show();
    }

    /**
     * Sets the flag before cancelling, so a timer run that starts after this point exits without
     * routing. cancel and purge then drop the pending run.
     */
    private void stopTimerTask() {
        if (mTookLongTimer != null) {
            isTimerCanceled.set(true);
            mTookLongTimer.cancel();
            mTookLongTimer.purge();
        }
    }

    /**
     * When the user has no garden yet, initiate the first pairing process
     */
    private void pairFirstDevice() {
        Log.d(TAG, " [pairFirstDevice] ");
        startActivity(
                new Intent(SplashActivity.this, ChooseDeviceActivity.class)
                        .putExtra("login_Activity", true)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");

        setContentView(R.layout.activity_splash);

        ImageView mAnimImageView = (ImageView) findViewById(R.id.animV);

        mIndicatorAnim = new EdynActivityIndicatorDrawable();
        mAnimImageView.setImageDrawable(mIndicatorAnim);

        // timer for showing splash screen
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips routing if the activity is already closing when the delay ends.
                if (!isFinishing()) {

                    // only if a saved user exists, we should attempt to re-auth!
                    User mUser = User.currentUser(getApplicationContext());
                    if (mUser == null) {
                        Log.d(TAG, " user is null ");
                        User mSavedUser = EdynApp.getInstance().getSavedUser();
                        if (mSavedUser != null) {
                            // login results arrive as events: failedAuthWithFirebase or gardens synced
                            EventBus.getDefault().register(SplashActivity.this);
                            EdynApp.getInstance().doLoginWithEmail(SplashActivity.this, mSavedUser.getEmail(), mSavedUser.getPassword(),true);
                            // Login runs asynchronously; its result comes back later as an event
                            // to onEvent.
                            EdynApp.getInstance().hideLoginProgressDialog();
                        } else {
                            // If there is Force upgrade, skip onboarding!
                            if (!EdynApp.getInstance().isForceUpgradeInProgress()) {
                                goToOnboarding();
                            } else {
                                Log.d(TAG, " Force Upgrade In Progress ");
                            }
                        }
                    } else {
                        Log.d(TAG, "Current user email is: " + mUser.getEmail() + " - " + mUser.getUid());
                        // Registers before reading the sticky event, so an event posted in between
                        // is still received.
                        EventBus.getDefault().register(SplashActivity.this);
                        mTookLongTimer = new Timer();
                        mTookLongTimer.schedule(mSyncTookTooLong, SYNC_TIMEOUT);
                        // Covers a sync, or a failed sign-in, that completed before this
                        // registration (both are posted sticky).
                        NotificationName stickyEvent = EventBus.getDefault().getStickyEvent(NotificationName.class);
                        if (stickyEvent != null) {
                            Log.d(TAG, "HasStickyEvent " + stickyEvent);
                            // Called directly because EventBus does not redeliver a sticky event
                            // that is already stored; onEvent unregisters, so the event is handled
                            // once.
                            onEvent(stickyEvent);
                        }
                    }
                }
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, " [onDestroy] ");
        // Stops the timer so it cannot start activities or show a dialog after this activity is
        // gone.
        stopTimerTask();
        // A splash destroyed within the delay (e.g. on rotation) does not route.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        // Detaches the drawable from its view callback so the animation no longer holds a
        // reference to this activity's view.
        mIndicatorAnim.setCallback(null);
        EdynApp.getInstance().hideLoginProgressDialog();
        super.onDestroy();
    }
}
