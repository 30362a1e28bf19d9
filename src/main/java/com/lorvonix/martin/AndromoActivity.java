package com.lorvonix.martin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: content view, toolbar, up navigation, analytics and ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to.
	 */
	public static class ParentChecker {

		/**
		 * The parent is the first screen of the activity's list of screens; it is reachable
		 * when it is another screen. The navigation style names how the app moves between them.
		 */
		public boolean check(Activity activity, String navigationStyle) {
			String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
			return classNames != null && classNames.length > 0 && !activity.getClass().getSimpleName().equals(classNames[0]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && (isDetailActivity() || isParentReachable())) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * The toolbar's colours are handed on once the subclass has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
		}
		getWindow().getDecorView().post(
			new Runnable() {
				@Override
				public final void run() {
					onDelayedAdLoad();
				}
			}
		);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		else {
			setTitle(titleId);
		}
	}

	/**
	 * Called by subclasses once they have inflated their own items into the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	/**
	 * Up goes back to the parent screen, or closes a detail screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isDetailActivity()) {
				Intent intent = new Intent();
				intent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public void onDelayedAdLoad() {
	}
}
