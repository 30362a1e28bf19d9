package com.lorvonix.martin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id (or plain value) an attribute holds in the context's theme; 0 when unset.
	 */
	static int getThemeAttrValue(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Unresolved, a reference's data is the id it refers to
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static Context getThemeContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The theme's primary text colour, as drawn on its background.
	 */
	static int getDefaultColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = array.getColor(0, 0xFF000000);
		array.recycle();
		return color;
	}

	static int getAccentColor(Context context, int defaultColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
		int color = array.getColor(0, defaultColor);
		array.recycle();
		return color;
	}

	static int getThemeColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
