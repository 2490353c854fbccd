/*
 * Reports whether an active network is connected or connecting, and returns false when no active
 * network exists.
 */
package random.display.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {
	
	public static boolean isOnline(Activity act) {
		ConnectivityManager cm = 
		(ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() == null? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
