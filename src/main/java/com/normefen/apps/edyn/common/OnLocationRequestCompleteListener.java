/*
 * Receives the first non-null fix from EdynGeolocation's location request.
 */
package com.normefen.apps.edyn.common;

import android.location.Location;

public interface OnLocationRequestCompleteListener {
	void OnLocationRequestComplete(Location location);
}
