/*
 * Pins TimeFormatter.format: negative gives 0:00, under an hour gives m:ss, and an hour or more
 * gives h:mm:ss.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesAndSecondsThenHoursAndNothingAsZero() {
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("9:05", TimeFormatter.format(545_999));
		assertEquals("1:00:07", TimeFormatter.format(3_607_000));
	}
}
