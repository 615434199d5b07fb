/*
 * Provides the shared base for the Robolectric tests. It gives each test class a seeded backend,
 * checks that each test starts on a fresh database, releases the app's singletons afterwards and
 * offers helpers that walk screens and wait. Each screen is brought up by reading the intent the
 * previous activity started and building that class with it, so every step asserts where the app
 * went. Network work runs on real threads while the main looper is paused. waitUntil therefore
 * alternates idling the looper and sleeping until a condition holds or twenty seconds pass.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.activities.SplashActivity;
import com.normefen.apps.edyn.activities.WalkThroughActivity;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.firebase.FirebaseManager;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the phone would: the manifest's launcher intent, EdynApp as the application. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** One backend stand-in per test class, seeded afresh; the app reaches it through the edyn.server setting. */
    protected static BackendServer sServer;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The static field outlives one test class, so the previous class's server is stopped
        // before it is replaced.
        if (sServer != null) {
            sServer.stop();
        }
        sServer = new BackendServer("stubs/backend/seed.json");
        sServer.start();
        // Set before any test launches the app, so the app reads this server's address.
        System.setProperty("edyn.server", sServer.getUrl());
    }

    /** Each test runs on its own database: no helper is left open on an earlier test's application. */
    @Before
    public void ownDatabase() {
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("edyn.sqlite").getPath(),
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().getPath());
    }

    /**
     * The process ends between runs on a phone; here the app's singletons are let go by hand, once
     * the background work that writes the database has ended.
     */
    @After
    public void endProcess() throws Exception {
        // Logs out only when a Firebase base was created, so tests that never reached it skip this
        // step.
        if (FirebaseManager.getInstance().getBaseFirebase() != null) {
            FirebaseManager.getInstance().logoutOfFirebase();
        }
        // Waits before closing, so that no background task writes to a closed database.
        awaitQuiet();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        // Clears the Facebook session so the next test starts without one.
        Session.setActiveSession(null);
        // Clears EventBus's static default instance by reflection, so the next test gets a new bus
        // with none of this test's subscribers.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Sync events still on their way start work of their own: the background work has to stay ended a while. */
    protected static void awaitQuiet() throws Exception {
        final ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Held in an array so the lambda can update it.
        final long[] quietSince = {System.currentTimeMillis()};
        waitUntil("the background work", () -> {
            // Any running or queued task resets the quiet clock.
            if (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
                quietSince[0] = System.currentTimeMillis();
            }
            // Holds only after more than 300 ms with no task seen on any poll. For example, a task
            // still queued at 100 ms pushes the earliest return past 400 ms.
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    protected Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", intent);
        // Checks that the manifest's launcher is the splash screen before building it with the
        // real launch intent.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The activity that {@code from} started last, checked against {@code expected} and brought up. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so a second call for the same start fails
        // the assertion below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits until {@code from} starts another activity, then brings that one up as {@link #next} does. */
    protected <T extends Activity> T awaitNext(final Activity from, Class<T> expected) throws Exception {
        waitUntil(expected.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place for next to take.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from, expected);
    }

    /** From the launcher through the walkthrough to the login screen. */
    protected LoginRegisterActivity openLogin() {
        Activity splash = launch();
        // Advances the looper a second so work the splash screen posted runs before the
        // walkthrough is looked for.
        idle(1000);
        WalkThroughActivity walk = next(splash, WalkThroughActivity.class);
        walk.findViewById(R.id.loginButV).performClick();
        return next(walk, LoginRegisterActivity.class);
    }

    protected static void fillIn(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs the seed's gardener in from the launcher and returns the dashboard it reaches. */
    protected DashboardActivity signIn() throws Exception {
        LoginRegisterActivity login = openLogin();
        fillIn(login, R.id.emailEditV, "gardener@example.com");
        fillIn(login, R.id.pwdEditV, "garden123");
        login.findViewById(R.id.actionButV).performClick();
        return awaitNext(login, DashboardActivity.class);
    }

    protected static void idle(long millis) {
        // Runs tasks due within the given time on the paused main looper. It gives real background
        // threads no extra time.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds; the app's network work runs on real threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper 10 ms so that callbacks posted by network replies run before the
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            // Sleeps so real background threads get time to deliver their results.
            Thread.sleep(20);
        }
        // fail throws with the name of what was awaited.
        fail("timed out waiting for " + what);
    }
}
