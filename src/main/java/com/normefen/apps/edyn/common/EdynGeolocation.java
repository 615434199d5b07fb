/*
 * Runs one-shot location fetches behind a process-wide singleton, which init(Context) must create
 * before getInstance() is used. A request first clears earlier updates and then checks for coarse
 * or fine permission. If neither is held, it asks for fine permission, showing a rationale dialog
 * first when the platform says one should be shown. If permission is held, it checks that a
 * network or GPS provider is on. The hosting activity must pass its permission results and
 * activity results to onRequestPermissionsResult and handleActivityResult, because the flow
 * resumes there. Once updates are registered the permission listener is told, and the first
 * non-null fix is stored, handed to the location listener and ends all updates.
 */
package com.normefen.apps.edyn.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Provides the one way to get Location update in Edyn system.
 */
public class EdynGeolocation implements LocationListener {

	/**
	 * Request code that the hosting activity receives in onActivityResult when the settings screen
	 * opened by onPermissionGranted returns. Passing that result to handleActivityResult re-checks
	 * the providers.
	 */
	public static final int LOCATION_SETTINGS_REQUEST_CODE = 1000;

	/**
	 * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
	 */
	private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 100;
	
	public interface OnPermissionRequestCompleteListener {
		void onPermissionRequestComplete(Activity activity);
	}

	/**
	 * Each init call builds a new instance, so a fix stored by the previous one is no longer
	 * returned by getInstance().getLocation().
	 */
	private static EdynGeolocation sInstance;

	public static EdynGeolocation getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("Call init(Context) first");
		}
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new EdynGeolocation(context);
	}

	/**
	 * Held weakly, so the caller must keep its own strong reference or the callback is skipped. A
	 * null listener wraps to a reference whose get() is null, which also skips it.
	 */
	private WeakReference<OnPermissionRequestCompleteListener> mOnPermissionRequestCompleteListener;

	/**
	 * Stays null until requestingLocationWithCompletionHander is first called, which is why
	 * onLocationChanged checks it before reading.
	 */
	private WeakReference<OnLocationRequestCompleteListener> mOnLocationRequestCompleteListener;

	private final LocationManager mLocationManager;

	private Location mLocation;

	// ================================================================================
	// Constructor
	// ================================================================================

	public EdynGeolocation(Context context) {
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	// ================================================================================
	// Public
	// ================================================================================

	/**
	 * Request for location permission. If the the location service is not
	 * enabled, ask user to enable the service using a {@link Dialog}.
	 *
	 * @param activity
	 */
	public void requestingPermissionWithCompletionHander(final Activity activity,
			OnPermissionRequestCompleteListener listener) {

		// Set before any other step because every branch below ends by reading this field,
		// including the dialog and permission-result paths that finish later.
		mOnPermissionRequestCompleteListener = new WeakReference<>(listener);

		// First, remove previous location update request
		removeLocationUpdates();

		// Coarse or fine permission alone counts as authorized here, but requestPermission asks
		// only for fine.
		if (!isAuthorized(activity)) {
			// True after an earlier denial, so the rationale dialog comes before the system
			// prompt. On the first ask, the prompt is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(
							activity,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
				new AlertDialog.Builder(activity)
						.setTitle("Information")
						.setMessage(
								"We use your location to get accurate weather forecasts"
										+ " needed for the valve.")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										requestPermission(activity);
									}

								}).show();
			} else {
				requestPermission(activity);
			}
		} else {
			onPermissionGranted(activity);
		}
	}
	
	/**
	 * Request for permission and location in the same requests. 
	 * 
	 * @param activity
	 * @param listener for location request
	 */
	public void requestingLocationWithCompletionHander(final Activity activity,
			OnLocationRequestCompleteListener listener) {

		// Stored before the permission flow starts so that onLocationChanged can reach it once a
		// fix arrives.
		mOnLocationRequestCompleteListener = new WeakReference<>(listener);
		
		// Passing null means no permission callback fires, since a weak reference to null yields
		// null in registerLocationUpdate and requestCompleted.
		requestingPermissionWithCompletionHander(activity, null);
	}

	// ================================================================================
	// Private
	// ================================================================================

	private void onPermissionGranted(final Activity activity) {
		// Even with permission held, a fix needs at least one enabled provider. Otherwise the user
		// is sent to system settings and handleActivityResult picks up from there.
		if (isProviderEnabled()) {
			registerLocationUpdate(activity);
		} else {
			new AlertDialog.Builder(activity)
					.setTitle("Information")
					.setMessage(
							"Your location service is turned off. Please go to Settings"
									+ " and turn it on.")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Turn on",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The result returns to the activity under
									// LOCATION_SETTINGS_REQUEST_CODE, and the activity must
									// forward it to handleActivityResult or no updates are
									// registered.
									activity.startActivityForResult(
											new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											LOCATION_SETTINGS_REQUEST_CODE);
								}

							}).show();
		}
	}

	/**
	 * Registers this object with both providers at minimum time 0 and distance 0, so the first fix
	 * from either one reaches onLocationChanged, which then removes both registrations.
	 */
	@SuppressWarnings({ "MissingPermission" })
	private void registerLocationUpdate(Activity activity) {
		// request location change through Network
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, this);

		// request location change through GPS. Coarse permission alone counts as authorized, but
		// GPS needs fine permission, so a SecurityException only leaves the network updates.
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, this);
		} catch (SecurityException ex) {
			Timber.e(ex, "Requesting GPS location updates failed");
		}

		// The permission listener is told as soon as registration is attempted, before any fix
		// arrives.
		OnPermissionRequestCompleteListener listener = mOnPermissionRequestCompleteListener.get();
		if (listener != null) {
			listener.onPermissionRequestComplete(activity);
		}
	}

	/**
	 * True when either provider is enabled; registerLocationUpdate still tries both regardless of
	 * which one is on.
	 */
	private boolean isProviderEnabled() {
		return mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The result arrives in the activity's own permission callback, which must forward it to
	 * onRequestPermissionsResult here.
	 */
	private void requestPermission(Activity activity) {
		ActivityCompat
				.requestPermissions(
						activity,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
	}

	// ================================================================================
	// LocationListener
	// ================================================================================

	@Override
	public void onLocationChanged(Location location) {
		Timber.d("New incoming location %s", location);

		// Only non-null fixes are kept. Removing updates after the first one makes each request
		// one-shot, and getLocation keeps returning that fix afterwards.
		if (location != null) {
			mLocation = location;
			if (mOnLocationRequestCompleteListener != null && mOnLocationRequestCompleteListener.get() != null) {
				mOnLocationRequestCompleteListener.get().OnLocationRequestComplete(mLocation);
			}
			removeLocationUpdates();
		}
	}

	/**
	 * Also runs at the start of each permission request and after each fix. A SecurityException
	 * from the platform is logged and swallowed.
	 */
	public void removeLocationUpdates() {
		try {
			mLocationManager.removeUpdates(this);
		} catch (SecurityException ex) {
			Timber.e(ex, "Removing location updates failed");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Timber.d("Provider %s status is %d", provider, status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Timber.d("Provider %s is enabled", provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Timber.d("Provider %s is disabled", provider);
	}

	// ================================================================================
	// Getter/Setter
	// ================================================================================

	public Location getLocation() {
		// Null until the first fix reaches onLocationChanged; a later request overwrites it only
		// when a new fix arrives.
		return mLocation;
	}

	// ================================================================================
	// Helper
	// ================================================================================

	public void onRequestPermissionsResult(Activity activity, int requestCode,
			String permissions[], int[] grantResults) {
		Timber.d("onRequestPermissionsResult \nactivity=%s, "
				+ "\nrequestCode=%s, \npermissions[]=%s, \ngrantResults[]=%s",
				activity, requestCode, permissions, grantResults);

		// Only the code sent by requestPermission is handled; other codes pass through with no
		// effect.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted: continue to the provider check and registration.
				onPermissionGranted(activity);
			} else {
				// Denied or cancelled: the permission listener is still told, but no updates are
				// registered and the location listener receives nothing.
				requestCompleted(activity);
			}
		}
		}
	}
	

	/**
	 * Notifies the permission listener without registering any updates.
	 */
	private void requestCompleted(Activity activity) {
		OnPermissionRequestCompleteListener listener = mOnPermissionRequestCompleteListener.get();
		if (listener != null) {
			listener.onPermissionRequestComplete(activity);
		}
	}

	public void handleActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Timber.d("handleActivityResult \nactivity=%s, \nrequestCode=%s, "
				+ "\nresultCode=%s, \ndata=%s", activity, requestCode,
				resultCode, data);

		// Runs for any request code and result code. It only checks whether a provider is now
		// enabled, so if the user turned nothing on, no listener is called.
		if (isProviderEnabled()) {
			registerLocationUpdate(activity);
		}
	}

	private boolean isAuthorized(final Activity activity) {
		boolean isNetworkLocationGranted = (ContextCompat
				.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		boolean isFineLocationGranted = (ContextCompat.checkSelfPermission(
				activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		return (isNetworkLocationGranted || isFineLocationGranted);
	}

}
