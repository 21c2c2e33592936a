/*
 * Checks, for three screens, that the track info dialog of the bundled tone shows its genre tag
 * and hides the year heading and year text. The tone carries a year tag as well. Each run opens
 * the screen through ScreenHost, picks the info item (group 6) from row 0's context menu, and
 * waits until the dialog holds a genre field.
 */
package com.weltavik.sdfasfawetqads;

import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The screens whose track info tells a track's genre in place of its year.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GenreScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each one-element array is the constructor argument of one run, and "{0}" names the run
		// after that class.
		return Arrays.asList(new Object[][] { { Audio282711.class }, { Audio282713.class }, { Audio282763.class } });
	}

	private final Class<? extends Activity> screenClass;

	public GenreScreenTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Test
	public void trackInfoShowsTheGenreOfAnAssetAndNotItsYear() throws Exception {
		ScreenHost host = new ScreenHost();
		host.tagTone(METADATA_KEY_GENRE, "Tone genre");
		// With a year tag present, the hidden year views cannot come from the tone lacking a year.
		host.tagTone(METADATA_KEY_YEAR, "1999");
		Activity screen = host.open(screenClass);
		host.pickFromRowMenu(screen, 0, 6);
		// The dialog is filled in by background work, so await keeps running the app until the
		// genre view exists; a NullPointerException thrown while no dialog is there yet counts as
		// not done.
		Dialog info = host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.genre_text) != null);
		assertEquals("Tone genre", ScreenHost.text(info.getWindow().getDecorView(), R.id.genre_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.genre_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
	}
}
