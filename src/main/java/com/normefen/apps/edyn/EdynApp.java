/*
 * Holds the app-wide setup and account state, reached by other classes through getInstance. On
 * start it prepares logging, fonts, the image loader, the database and Firebase, then quietly
 * signs in again any user already stored. Sign-in and sign-up both go through requestUser. A
 * successful answer replaces the stored user, keeps a copy in preferences and signs Firebase in
 * with the returned token. Every failure, from the HTTP call or from Firebase, ends in
 * onLoginFailed, which closes the single progress dialog and posts a sticky event. logout undoes
 * all of this and returns to the walkthrough.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.Session;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.EdynGeolocation;
import com.normefen.apps.edyn.common.EdynLogglyTree;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Foreground;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * The application: sets up logging, database, Firebase, fonts and images, keeps the preferences
 * and the current garden, and signs users in, up and out against the identity API.
 */
public class EdynApp extends Application {

    private static final String TAG = EdynApp.class.getSimpleName() + " [EDYN] ";
    /**
     * Every preference lives in this one private file, so clearPreferences removes all of them
     * together, including the saved user.
     */
    private static final String PREFS_NAME = "edyn_prefs";
    private static final String SAVED_USER_KEY = "saved_user";
    private static final String LOGGLY_TOKEN = "edyn-android";

    /**
     * Set at the start of onCreate and never cleared, so it is null only before the application
     * has been created.
     */
    private static EdynApp sInstance;

    /**
     * Volatile so that a garden set on one thread is seen by reads on another; logout resets it to
     * null.
     */
    private volatile Garden mCurrentGarden;
    /**
     * At most one dialog at a time: showLoginProgressDialog closes the previous one before opening
     * a new one, and hideLoginProgressDialog sets this back to null.
     */
    private ProgressDialog mLoginProgressDialog;
    /**
     * Its email and userId are filled once Firebase accepts a user and cleared on logout, so
     * remote logs carry the signed-in account only while there is one.
     */
    private EdynLogglyTree mLogglyTree;
    private DisplayImageOptions mDisplayOptions;
    private Typeface mProximaNovaRegular;
    private Typeface mProximaNovaBold;
    private Typeface mProximaNovaLight;
    private Typeface mProximaNovaCondRegular;
    private Typeface mProximaNovaCondLight;

    public static EdynApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so that code run during start-up can already call
        // getInstance.
        sInstance = this;
        super.onCreate();
        Log.d(TAG, " [onCreate] ");

        Timber.plant(new Timber.DebugTree());
        // The remote tree is planted only after its device and app fields are filled, so even its
        // first entries carry them.
        mLogglyTree = new EdynLogglyTree(LOGGLY_TOKEN);
        mLogglyTree.deviceName = Build.DEVICE;
        mLogglyTree.deviceModel = Build.MODEL;
        mLogglyTree.os = "Android";
        mLogglyTree.osVersion = Build.VERSION.RELEASE;
        mLogglyTree.appName = getString(R.string.app_name);
        mLogglyTree.language = Locale.getDefault().getLanguage();
        // If the package info cannot be read, appVersion stays unset; the error is logged and
        // start-up goes on.
        try {
            mLogglyTree.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, " [onCreate] no package info", e);
        }
        Timber.plant(mLogglyTree);

        Foreground.init(this);
        EdynGeolocation.init(this);

        // Each font is loaded once here, and the getters below always hand out these shared
        // instances.
        mProximaNovaRegular = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
        mProximaNovaBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Bold.otf");
        mProximaNovaLight = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Light.otf");
        mProximaNovaCondRegular = Typeface.createFromAsset(getAssets(), "fonts/ProximaNovaCond-Regular.otf");
        mProximaNovaCondLight = Typeface.createFromAsset(getAssets(), "fonts/ProximaNovaCond-Light.otf");

        // The loader must be initialised before any screen asks getImageLoader to display an
        // image; the shared options cache every image both in memory and on disk.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        mDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        DatabaseHelper.getInstance(this);
        Firebase.setAndroidContext(this);
        // The default config may only be changed while it is not frozen, so once it is frozen this
        // step is skipped.
        if (!Firebase.getDefaultConfig().isFrozen()) {
            // the client accepts a host of its own only with an authentication server set
            Firebase.getDefaultConfig().setAuthenticationServer(EdynRestClient.toServer("https://garden-sync.example/"));
        }
        // Runs after the Android context and the config have been set above.
        FirebaseManager.getInstance().init(this);

        // The start-up sign-in has no activity and is silent, so a failure shows no dialog and
        // only posts the sticky failure event.
        User user = User.currentUser(this);
        if (user != null) {
            authenticateWithFirebase(user, null, true);
        }
    }

    // ================================================================================
    // Fonts and images
    // ================================================================================

    public Typeface getTypeFaceProximaNovaRegular() {
        return mProximaNovaRegular;
    }

    public Typeface getTypeFaceProximaNovaBold() {
        return mProximaNovaBold;
    }

    public Typeface getTypeFaceProximaNovaLight() {
        return mProximaNovaLight;
    }

    public Typeface getTypeFaceProximaNovaCondRegular() {
        return mProximaNovaCondRegular;
    }

    public Typeface getTypeFaceProximaNovaCondLight() {
        return mProximaNovaCondLight;
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public DisplayImageOptions getDisplayOptions() {
        return mDisplayOptions;
    }

    // ================================================================================
    // Garden
    // ================================================================================

    public Garden getCurrentGarden() {
        return mCurrentGarden;
    }

    public void setCurrentGarden(Garden garden) {
        mCurrentGarden = garden;
    }

    /**
     * Queries the database each time: a garden counts when it is not deleted and has a device.
     */
    public boolean hasAtleastOneGarden() {
        // A null list is treated the same as an empty one, so the answer is false in both cases.
        List<Garden> gardens = Garden.getAllGardens(this);
        return gardens != null && !gardens.isEmpty();
    }

    // ================================================================================
    // Preferences
    // ================================================================================

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    public void savePref(String key, String value) {
        // apply writes to disk in the background, but later getPref calls see the new value at
        // once.
        getPrefs().edit().putString(key, value).apply();
    }

    /**
     * @return the stored value, or null when none is stored
     */
    public String getPref(String key) {
        return getPrefs().getString(key, null);
    }

    public void clearPreferences() {
        Log.d(TAG, " [clearPreferences] ");
        getPrefs().edit().clear().apply();
    }

    /**
     * Stores the plant ids joined with '|'.
     */
    public void saveRecommendedGardenPlants(String key, List<String> pids) {
        // For example, ["a", "b", "c"] is stored as "a|b|c", and an empty list is stored as an
        // empty string.
        savePref(key, TextUtils.join("|", pids));
    }

    /**
     * Keeps the user, with the password, so it can sign in again after the database was wiped.
     * A null user removes the saved one.
     */
    public void saveUserPref(User user) {
        // Storing a null string in SharedPreferences removes the key. Only fields marked with
        // @Expose are written to the JSON.
        savePref(SAVED_USER_KEY, user == null ? null : userGson().toJson(user));
    }

    /**
     * @return the user saved by saveUserPref, or null when there is none with email and password
     */
    public User getSavedUser() {
        String json = getPref(SAVED_USER_KEY);
        // Treats a missing key and an empty string the same way.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        User user = userGson().fromJson(json, User.class);
        if (TextUtils.isEmpty(user.getEmail()) || TextUtils.isEmpty(user.getPassword())) {
            return null;
        }
        return user;
    }

    private static Gson userGson() {
        // Builds a new Gson on each call, and it reads and writes only @Expose fields, so saving
        // and loading handle the same set of fields.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * True when Firebase's minimum Android version (saved under min_version_android) is above
     * this app's versionCode.
     */
    public boolean isForceUpgradeInProgress() {
        String minVersion = getPref(FirebaseManager.APP_MIN_VERSION_KEY);
        if (TextUtils.isEmpty(minVersion)) {
            return false;
        }
        try {
            // Compared as a double against the integer versionCode. For example, "12" against 10
            // gives true, "10" against 10 gives false, and a value that is not a number throws and
            // is reported as false.
            return Double.parseDouble(minVersion) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, " [isForceUpgradeInProgress] " + minVersion, e);
            return false;
        }
    }

    // ================================================================================
    // Accounts
    // ================================================================================

    /**
     * Signs in. Success saves the user and connects to Firebase; the gardens-synced event then
     * tells the screens to move on. A failure posts kNotificationUserFailedAuthentingFirebase and,
     * unless silent, also shows an error dialog on the activity.
     */
    public void doLoginWithEmail(Activity activity, String email, String password, boolean silent) {
        Log.d(TAG, " [doLoginWithEmail] " + email);
        // The dialog is shown before the request starts; it is closed only through
        // hideLoginProgressDialog, for example on a failure.
        showLoginProgressDialog(activity, R.string.login_progress);
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        // The password goes along separately so the stored user keeps it; userFromJson does not
        // read a password from the answer.
        requestUser("login", body, password, activity, silent);
    }

    /**
     * Signs up. For Facebook the user's access token holds the Facebook session token.
     */
    public void doRegisterUser(User user, Activity activity, LoginRegisterActivity.RegistrationType type) {
        Log.d(TAG, " [doRegisterUser] " + user.getEmail() + " " + type);
        showLoginProgressDialog(activity, R.string.register_progress);
        Map<String, String> body = new HashMap<>();
        body.put("email", user.getEmail());
        body.put("password", user.getPassword());
        // The server receives the enum constant name, for example "Facebook".
        body.put("registration_type", type.name());
        if (type == LoginRegisterActivity.RegistrationType.Facebook) {
            body.put("facebook_token", user.getAccessToken());
        }
        // Sign-up is never silent, so a failure always shows a dialog when the activity is still
        // open.
        requestUser("register", body, user.getPassword(), activity, false);
    }

    public void hideLoginProgressDialog() {
        if (mLoginProgressDialog != null) {
            try {
                // dismiss can throw IllegalArgumentException when the activity that owns the
                // dialog has already gone. The error is logged, and the field is cleared either
                // way.
                mLoginProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, " [hideLoginProgressDialog] ", e);
            }
            mLoginProgressDialog = null;
        }
    }

    /**
     * Stops every updater, wipes the local data and preferences, closes the Facebook session and
     * goes back to the walkthrough in a new task.
     */
    public void logout(Activity activity) {
        Log.d(TAG, " [logout] ");
        FirebaseManager firebaseManager = FirebaseManager.getInstance();
        // With no base Firebase reference there is nothing to sign out of.
        if (firebaseManager.getBaseFirebase() != null) {
            firebaseManager.logoutOfFirebase();
        }
        try {
            // A failed drop is only logged, and the rest of the logout still runs.
            DatabaseHelper.getInstance(this).dropDatabase();
        } catch (SQLException e) {
            Log.e(TAG, " [logout] ", e);
        }
        clearPreferences();
        setCurrentGarden(null);
        // Removes any pending sticky event, such as an earlier sign-in failure, so the next
        // screens do not receive it.
        EventBus.getDefault().removeAllStickyEvents();
        mLogglyTree.email = null;
        mLogglyTree.userId = null;

        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back cannot return
        // to the signed-in screens.
        activity.startActivity(new Intent(activity, WalkThroughActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    private void showLoginProgressDialog(Activity activity, int messageId) {
        hideLoginProgressDialog();
        // The dialog is indeterminate and cannot be cancelled; it stays up until
        // hideLoginProgressDialog closes it.
        mLoginProgressDialog = ProgressDialog.show(activity, null, getString(messageId), true, false);
    }

    /**
     * Posts the JSON body to the identity API; the answer is the user JSON or {"message": ...}.
     */
    private void requestUser(final String url, Map<String, String> body, final String password,
                             final Activity activity, final boolean silent) {
        // For example, a login sends {"email": "...", "password": "..."} encoded as UTF-8.
        StringEntity entity = new StringEntity(new JSONObject(body).toString(), "UTF-8");
        EdynRestClient.getInstance().post(url, new Header[0], entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, " [" + url + "] " + statusCode);
                User user = userFromJson(response, password);
                // The table is cleared before saving, so only one user is stored locally; the
                // preferences copy is written before Firebase is contacted.
                User.clearTable();
                User.save(user);
                saveUserPref(user);
                authenticateWithFirebase(user, activity, silent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, " [" + url + "] failed with " + statusCode, throwable);
                // Without a response body, or with a null or absent "message", the generic "unable
                // to reach server" text is used instead.
                String message = errorResponse == null || errorResponse.isNull("message")
                        ? getString(R.string.failure_unable_to_reach_server) : errorResponse.optString("message");
                onLoginFailed(activity, message, silent);
            }
        });
    }

    private static User userFromJson(JSONObject json, String password) {
        User user = new User(optString(json, "email"), password);
        user.setUid(optString(json, "uid"));
        user.setName(optString(json, "name"));
        user.setAccessToken(optString(json, "accessToken"));
        user.setFirebaseAuthToken(optString(json, "firebase_token"));
        return user;
    }

    private static String optString(JSONObject json, String key) {
        // JSONObject.isNull is true both for an absent key and for a JSON null, so either case
        // gives a Java null rather than an empty string or "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Signs Firebase in with the user's token, then connects the updaters. After a logout the
     * Firebase manager is a new one and is initialised first.
     */
    private void authenticateWithFirebase(final User user, final Activity activity, final boolean silent) {
        FirebaseManager firebaseManager = FirebaseManager.getInstance();
        if (firebaseManager.getBaseFirebase() == null) {
            firebaseManager.init(this);
        }
        firebaseManager.getBaseFirebase().authWithCustomToken(user.getFirebaseAuthToken(), new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                Log.d(TAG, " [onAuthenticated] " + user.getUid());
                // From this point, remote log entries are tagged with the signed-in user.
                mLogglyTree.email = user.getEmail();
                mLogglyTree.userId = user.getUid();
                // Fetches the manager again instead of reusing the local variable captured when
                // the call started.
                FirebaseManager.getInstance().connectToFirehose();
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, " [onAuthenticationError] " + firebaseError.getMessage());
                if (firebaseError.getCode() == FirebaseError.PREEMPTED) {
                    // a newer sign-in took its place and reports for both
                    return;
                }
                onLoginFailed(activity, firebaseError.getMessage(), silent);
            }
        });
    }

    private void onLoginFailed(Activity activity, String message, boolean silent) {
        hideLoginProgressDialog();
        NotificationName notification = new NotificationName(NotificationName.Name.kNotificationUserFailedAuthentingFirebase);
        notification.setMessage(message);
        // sticky: the splash registers only after its delay, later than the start-up sign-in may fail
        EventBus.getDefault().postSticky(notification);
        // A silent call, or one with no activity or a finishing activity, shows no dialog, so no
        // dialog is ever attached to a window that is going away.
        if (!silent && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.ERROR)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
    }
}
