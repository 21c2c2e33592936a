/*
 * Checks under Robolectric that the application built from the manifest is an AndromoApplication
 * and that its static getAppContext returns that very instance.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

	@Test
	public void startsAsTheManifestsApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// assertSame compares identity, not equality.
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
	}
}
