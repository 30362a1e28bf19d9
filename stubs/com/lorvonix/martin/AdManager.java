// Stand-in for the ad service: shows no ads and loads nothing.
package com.lorvonix.martin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null) layout.setVisibility(View.GONE);
	}

	static void resume() {
	}
}
