package com.lorvonix.martin;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels {

	private ActivityLabels() {
	}

	/**
	 * The label of the activity at index in activity_000_classes; the app's label otherwise.
	 */
	static String getLabel(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classNames.length) {
			try {
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// Falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
