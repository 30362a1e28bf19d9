// Stand-in for the analytics service: writes each event to the log and sends nothing.
package com.lorvonix.martin;

import android.util.Log;

final class Analytics {

	private Analytics() {
	}

	static void logEvent(String category, String action, String label) {
		Log.i("Analytics", category + " / " + action + " / " + label);
	}
}
