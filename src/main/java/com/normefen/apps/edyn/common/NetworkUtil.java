/*
 * Reports whether the device's active network is Wi-Fi or mobile data; any other type, or no
 * active network, gives false.
 */
package com.normefen.apps.edyn.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	
	public static boolean isReachable(Context context){
		ConnectivityManager currentNet = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Only the type of the active network is checked, not whether it is connected.
		NetworkInfo activeNetwork = currentNet.getActiveNetworkInfo(); 
		if( activeNetwork != null && 
				(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || 
				activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) )
		{
		   return true;
		}
		return false;
	}
}
