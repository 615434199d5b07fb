package com.normefen.apps.edyn.firebase;

import android.content.Context;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * This class take care and deals with all the firebase specific API integrations and Firehose
 * realtime stream connection. It creates connections with the individiual Firehouse's and keeps
 * listening to the changes to any data on the Firehouse and updates the local SQLITE database.
 */
public class FirebaseManager {

    /**
     * Used both as the metadata path segment and as the preference name the value is saved under.
     */
    public static final String APP_MIN_VERSION_KEY = "min_version_android";

    /**
     * Updaters are started, paused, resumed and stopped in this insertion order.
     */
    private List<BasePassiveUpdater> mUpdaters = new ArrayList<BasePassiveUpdater>();
    /**
     * connectedToFirehose turns true once updaters are started. isRunning tracks pause and resume.
     * Both are true right after connecting, so startFirehose then returns early.
     */
    private AtomicBoolean connectedToFirehose = new AtomicBoolean(false);
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private Firebase metadataRef;
    private ValueEventListener appVersionRefListener;
    private Firebase.AuthStateListener authStateListener;

    private Firebase mBaseFirebase;

    /**
     * Three watering updaters are registered, one per event type.
     */
    public FirebaseManager() {
        // DEFAULT UPDATERS
        addPassiveManager(new UpcomingWateringsManager(UpcomingWatering.WateringEventType.kWateringTypeUpcoming));
        addPassiveManager(new UpcomingWateringsManager(UpcomingWatering.WateringEventType.kWateringTypePast));
        addPassiveManager(new UpcomingWateringsManager(UpcomingWatering.WateringEventType.kWateringTypeHappening));
        addPassiveManager(new UserManager());
        addPassiveManager(new GardenManager());
        addPassiveManager(new DevicesManager());
        addPassiveManager(new PlantManager());
        addPassiveManager(new RecommendedPlantsManager());
    }

    private static FirebaseManager INSTANCE;

    /**
     * Creates a singleton object for the Firebase Manager which can be accessed from all
     * the activities /Fragments withing the app.
     *
     * @return
     */
    public static FirebaseManager getInstance() {
        // Lazily created. logoutOfFirebase resets this, so the next call builds a new manager with
        // new updaters.
        if (INSTANCE == null) {
            INSTANCE = new FirebaseManager();
        }
        return INSTANCE;
    }

    /**
     * Initialize the Firebase Manager and add an listener to the RefListener.
     *
     * @param context
     */
    public void init(Context context) {
        // The context has to be set before any Firebase object is created. init must run before
        // connectToFirehose, because updaters receive mBaseFirebase from here.
        Firebase.setAndroidContext(context);
        mBaseFirebase = new Firebase(EdynRestClient.toServer("https://garden-sync.example/"));
        authStateListener = mBaseFirebase.addAuthStateListener(new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                Timber.i("Firebase  onAuthStateChanged, authData=%s", authData);
            }
        });

        // Resolves to "metadata/min_version_android".
        metadataRef = mBaseFirebase.child("metadata/" + APP_MIN_VERSION_KEY);
        appVersionRefListener = metadataRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Timber.d(firebaseError.toException(), "");
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Timber.d("Firebase android min app version %s", snapshot);
                Object appVersion = snapshot.getValue();
                // An absent node yields null, and the previously saved preference is kept.
                if (appVersion != null) {
                    EdynApp.getInstance().savePref(APP_MIN_VERSION_KEY, appVersion.toString());
                }
            }
        });
    }

    /**
     * This is how we add managers to the Firebase Manager which manages realtime
     * updates on Firehouse's
     *
     * @param updater
     */
    public void addPassiveManager(BasePassiveUpdater updater) {
        Timber.d(" [addPassiveManager] " + updater);
        mUpdaters.add(updater);
    }

    /**
     * This creates a new Firebase object for each of the Firehouse using the base reference
     * object to which it is connected, to communicate with the Firehouses on the server using
     * Eventlisteners on those objects.
     */
    public void connectToFirehose() {
        Timber.d(" [connectToFirehose] ");
        // Connecting twice would register every updater's listeners twice.
        if (connectedToFirehose.get()) {
            Timber.d("connectToFirehose called while already done");
            return;
        }

        for (BasePassiveUpdater updater : mUpdaters) {
            // The base is set before start(), because start() builds its refs from it.
            updater.setBaseFirebase(getBaseFirebase());
            updater.start();

        }

        connectedToFirehose.set(true);
        isRunning.set(true);
    }

    public Firebase getBaseFirebase() {
        return mBaseFirebase;
    }

    /**
     * This method removes all kind of listeners added to the firebase objects
     * instances and logs out the user.
     */
    public void logoutOfFirebase() {
        Timber.d(" [ logoutOfFirebase ] ");
        // Listeners are removed and updaters stopped while mBaseFirebase is still set. Fields are
        // nulled only afterwards, so further calls on this object need a fresh getInstance().
        metadataRef.removeEventListener(appVersionRefListener);
        mBaseFirebase.removeAuthStateListener(authStateListener);

        disConnectFromFirehose();
        mBaseFirebase.unauth();

        mUpdaters.clear();
        metadataRef = null;
        appVersionRefListener = null;
        authStateListener = null;
        mBaseFirebase = null;
        INSTANCE = null;
    }

    /**
     * This starts listening to the individual Firehouses on the firebase Server and starts
     * making the necessary calls for data updates.
     */
    public void startFirehose() {
        Timber.d(" [startFirehose] ");
        //Clean up the event bus of sticky events
        EventBus.getDefault().removeAllStickyEvents();
        if (!connectedToFirehose.get()) {
            return;
        }

        // Only resumes after a connect followed by stopFirehose.
        if (isRunning.get()) {
            return;
        }

        for (BasePassiveUpdater updater : mUpdaters) {
            Timber.d(" [Adding BasePassiveUpdater] " + updater);
            updater.resume();
        }
        isRunning.set(true);
    }

    /**
     * This stops the background firehouse listening to update the data stored on the local server.
     */
    public void stopFirehose() {
        Timber.d(" [stopFirehose] ");
        if (!connectedToFirehose.get()) {
            return;
        }

        // Pausing twice is skipped, so each pause() is matched by one later resume().
        if (!isRunning.get()) {
            return;
        }


        for (BasePassiveUpdater updater : mUpdaters) {
            Timber.d(" [Pausing BasePassiveUpdater] " + updater);
            updater.pause();
        }

        //Clean up the Event bus of sticky events
        EventBus.getDefault().removeAllStickyEvents();
        isRunning.set(false);
    }

    /**
     * This method removes all types of firebase listeners and references added to the individiual
     * Firehouse object instances.
     */
    private void disConnectFromFirehose() {
        Timber.d("Disconnecting From Firehose");
        for (BasePassiveUpdater updater : mUpdaters) {
            Timber.d("Stopping Firebase Manager: %s", updater);
            // stop() rather than pause(), so updaters drop their top-level listeners and refs. The
            // flags are left as they are.
            updater.stop();
        }
    }
}
