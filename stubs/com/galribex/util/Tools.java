/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): its log helper.
 */
package com.galribex.util;

import android.util.Log;

public class Tools {
	public static void logInfo(String msg) {
		Log.i("AdView", msg);
	}
}
