package com.weltavik.sdfasfawetqads;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * The base of every screen: lays out the screen, sets its toolbar as the action bar, shows Up when
 * the parent screen is reachable and leads Up to it, and reports the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's parent can be reached, so that Up is shown. */
	public static class ParentChecker {

		/** The parent is reachable in the material navigation style when its class is in this app. */
		public boolean isReachable(AndromoActivity activity, String style) {
			return "material".equals(style) && getParentClass(activity) != null;
		}

		// Other names the screens call the members above by.
		public boolean isParentReachable(AndromoActivity activity, String style) { return isReachable(activity, style); }
	}

	/** The parent named first by getParentClassNamesArray, or null when there is none in this app. */
	static Class<?> getParentClass(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		try {
			return names != null && names.length > 0 ? Class.forName(names[0]) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** True when the screen colours the status bar itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Called once the screen is built, with the toolbar's colour and a theme id (-1: the screen's own). */
	protected void onToolbarSwatchReady(int swatchColor, int theme) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.b(getActivityTypeForAnalytics(),
				Collections.singletonMap("title", getActivityTitleForAnalytics()));
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** The screen's menu is shown as it is; the flag asks for nothing more here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up closes a detail screen and otherwise returns to the parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass(this);
			if (!isDetailActivity() && parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
