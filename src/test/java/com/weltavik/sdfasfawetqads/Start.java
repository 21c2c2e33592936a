package com.weltavik.sdfasfawetqads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host: README's start command runs this. It opens the home
 * screen, or with -Dscreen=AudioNNNNNN that screen as a user opens it from there, prints the texts
 * it shows and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen");
		Activity activity = screen == null ? Robolectric.buildActivity(HomeActivity.class).setup().get()
				: new ScreenHost().open(Class.forName("com.weltavik.sdfasfawetqads." + screen).asSubclass(Activity.class));
		View window = activity.getWindow().getDecorView();
		System.out.println(activity.getTitle());
		print(window);
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
