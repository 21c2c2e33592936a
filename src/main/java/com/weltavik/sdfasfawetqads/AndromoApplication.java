/*
 * Sets up process-wide state when the app starts. attachBaseContext installs MultiDex. onCreate
 * then builds the Picasso loader, keeps the resources and application context in static fields,
 * and touches the preference and ad manager singletons. It also configures and starts the Flurry
 * agent with a FlurrySessionListener and runs AppInitializer.
 */
package com.weltavik.sdfasfawetqads;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

@SuppressWarnings("WeakerAccess")
public class AndromoApplication extends AirBopApplication {

	/**
	 * Both statics are assigned only in onCreate, so getAppContext returns null if it is called
	 * before that.
	 */
	private static Context appContext;
	private static Resources resources;

	private Picasso imageLoader;

	public static Context getAppContext() {
		return AndromoApplication.appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate runs, so that classes kept in secondary dex
		// files can load during startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		imageLoader = Picasso.with(this);

		AndromoApplication.resources = getResources();
		AndromoApplication.appContext = getApplicationContext();

		// Reading the holder's static field makes the JVM initialize that holder class here at
		// startup rather than on first use elsewhere.
		AppPreferences andromoPreferences = AppPreferences.Holder.INSTANCE;
		andromoPreferences = AppPreferences.Holder.INSTANCE;
		andromoPreferences = AppPreferences.Holder.INSTANCE;
		andromoPreferences = AppPreferences.Holder.INSTANCE;

		FlurryAgent.a("5.0.12");

		// Configure the analytics agent and initialize it
		FlurryAgent.Builder builder = new FlurryAgent.Builder();
		builder.b = false;
		builder.c = 2;
		FlurryAgent.Builder.a = new FlurrySessionListener();
		FlurryAgent.a(FlurryAgent.Builder.a, builder.b, builder.c, builder.d, builder.e, builder.f, builder.g,
				builder.h, this, "YOUR_FLURRY_API_KEY");

		AppInitializer.init();

		AdManager adManager = AdManager.Holder.INSTANCE;

		adManager = AdManager.Holder.INSTANCE;
	}
}
