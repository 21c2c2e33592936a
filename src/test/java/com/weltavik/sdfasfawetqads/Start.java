package com.weltavik.sdfasfawetqads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host: README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		System.out.println("Started " + AndromoApplication.getAppContext().getString(R.string.app_name));
	}
}
