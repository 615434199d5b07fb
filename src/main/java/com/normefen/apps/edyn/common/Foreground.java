/*
 * Tracks whether any of the app's activities is visible, using lifecycle callbacks that init
 * registers once on the Application. A start marks the app foreground and tells listeners. A stop,
 * or a pause not followed by another start within CHECK_DELAY, marks it background, but only when
 * the ceasing activity is the most recently started one. Separately it counts created minus
 * destroyed activities, stops the Firebase firehose when that count falls to zero and starts it
 * again when the next activity is created. Listeners are held weakly and each is called in its own
 * try block, so one that throws does not stop the rest.
 */
package com.normefen.apps.edyn.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.normefen.apps.edyn.firebase.FirebaseManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds a paused activity has to be followed by a start before onActivityCeased runs
     * for it.
     */
    public static final long CHECK_DELAY = 2000;

    private static Foreground instance;

    /**
     * Only the most recently posted check is kept, and only that one is cancelled by the start and
     * stop callbacks.
     */
    private Runnable check;

    private boolean foreground;

    /**
     * Set on every start. onActivityCeased compares against it so that a stop from an activity
     * that was already replaced does not mark the app background. For example, moving from A to B
     * starts B before A stops, so A's stop finds current is B and the app stays foreground.
     */
    private Activity current;
	
	private Listeners listeners = new Listeners();

	private Handler handler = new Handler();
	
	/**
	 * False until the activity count first reaches zero, and nothing in this class sets it back,
	 * so from then on each return of the count to one restarts the firehose.
	 */
	private AtomicBoolean wasListeningToFirebase = new AtomicBoolean(false);
	
	private AtomicInteger currentActivitiesNumber = new AtomicInteger(0);

    private static Callback becameForeground = new Callback() {
        public void invoke(Listener listener) {
            listener.onBecameForeground();
        }
    };

    private static Callback becameBackground = new Callback() {
        public void invoke(Listener listener) {
            listener.onBecameBackground();
        }
    };

    public interface Listener {

        void onBecameForeground();

        void onBecameBackground();

    }

    /**
     * Creates the instance and registers it for activity lifecycle
     * callbacks on the first call.
     *
     * @param application
     * @return an initialised Foreground instance
     */
    public static Foreground init(Application application) {
        // Registers only once; later calls return the existing instance and ignore the argument.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Usable only after init or get(Application) has created the instance.
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - "
					+ "first invocation must use parametrized init/get");
        }
        return instance;
    }

    public Binding addListener(Listener listener) {
        return listeners.add(listener);
    }

    public boolean isBackground() {
        return !foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Timber.d("onActivityCreated = %s", activity.getClass().getName());
		currentActivitiesNumber.incrementAndGet();
		
		// Restarts only after an earlier drop to zero, so the first activity of the process does
		// not start the firehose here.
		if (currentActivitiesNumber.get() == 1
				&& wasListeningToFirebase.get()) {
            startFirehose();
        }
	}
	
	public void onActivityDestroyed(Activity activity) {
		Timber.d("onActivityDestroyed = %s", activity.getClass().getName());
		currentActivitiesNumber.decrementAndGet();
		if (currentActivitiesNumber.get() == 0) {
            stopFirehose();
			wasListeningToFirebase.set(true);
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		// Pauses caused by a configuration change post no check.
		if (!activity.isChangingConfigurations()) {
			final WeakReference<Activity> ref = new WeakReference<Activity>(activity);

			// Delayed so that a quick switch to another activity, whose start cancels this check,
			// does not count as going background.
			handler.postDelayed(check = new Runnable() {
				@Override
				public void run() {
					onActivityCeased(ref.get());
				}
			}, CHECK_DELAY);
		}
	}

    @Override
	public void onActivityResumed(Activity activity) {
		
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
		current = activity;
        if (check != null) {
			Timber.d("Removing check callback");
			handler.removeCallbacks(check);
        }
		
		// Only the first start after being background notifies listeners.
		if (!foreground && activity != null && !activity.isChangingConfigurations()) {
			foreground = true;
			Timber.d("Became foreground");
			listeners.each(becameForeground);
		} else {
			Timber.d("Still foreground");
		}
	}
	
    @Override
	public void onActivityStopped(Activity activity) {
        // The stop decides the state itself, so the pending delayed check is dropped and the check
        // runs at once.
        if (check != null) {
			handler.removeCallbacks(check);
		}
		onActivityCeased(activity);
	}
	
	private void onActivityCeased(Activity activity) {
		if (foreground) {
			// For example, pressing home from B: B pauses, then B stops, which removes the check,
			// and because B is current the app goes background and listeners are told.
			if (activity == current && activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                Timber.d("Went background");
				listeners.each(becameBackground);
			} else {
				Timber.d("Still foreground");
			}
		} else {
            Timber.d("Still background");
        }
	}

	private void startFirehose() {
		FirebaseManager.getInstance().startFirehose();
	}
	
	private void stopFirehose() {
		FirebaseManager.getInstance().stopFirehose();
	}
	
	private interface Callback {

		void invoke(Listener listener);

    }
	
	private static class Listeners {

		/**
		 * Copy-on-write, so listeners can be added or unbound while each is iterating; the
		 * iterator sees the list as it was when iteration began.
		 */
		private List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<WeakReference<Listener>>();
        public Binding add(final Listener listener) {
			final WeakReference<Listener> wr = new WeakReference<Listener>(listener);
			listeners.add(wr);
            // Unbinding removes this exact reference, so a listener added twice has two entries
            // and two bindings.
            return new Binding() {
				@Override
				public void unbind() {
					listeners.remove(wr);
				}
			};
		}

		/**
		 * Entries whose listener has been garbage-collected are removed as they are met.
		 */
		public void each(Callback callback) {
			Iterator<WeakReference<Listener>> it = listeners.iterator();
			while (it.hasNext()) {
				try {
					WeakReference<Listener> wr = it.next();
					Listener l = wr.get();
					if (l != null) {
						callback.invoke(l);
                    } else {
                        // The list's iterator cannot remove, the list itself can.
                        listeners.remove(wr);
                    }
                } catch (Exception exc) {
                    Timber.e(exc, "Listener threw exception!");
                }
            }
        }
    }
	
	public interface Binding {

        void unbind();

    }

}
