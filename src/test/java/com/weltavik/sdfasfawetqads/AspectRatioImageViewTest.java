/*
 * Measures an AspectRatioImageView holding a 200x100 image under exact measure specs and checks
 * the size it settles on for each fixDimension. A fixed side keeps its spec and the other follows
 * the image's 2:1 ratio; both fixed fits the image inside both limits; and a named ancestor,
 * scaled by widthRatio, caps the limit.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view with a 200x100 image, its attributes given as a layout gives them. */
	private AspectRatioImageView view(String fix, String widthRatio) {
		// Values are given as strings, as in a layout; parentViewId names the content id, but only
		// the last test gives the view an ancestor with that id.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixDimension, fix)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.parentViewId, "@android:id/content")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static int exactly(int size) {
		// An EXACTLY spec of the given size.
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void fixedWidthTakesItsHeightFromTheImage() {
		AspectRatioImageView view = view("width", "1");
		// A 300 width gives 300 / 2 = 150 for the height; the 50 height spec is overridden.
		view.measure(exactly(300), exactly(50));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void fixedHeightTakesItsWidthFromTheImage() {
		AspectRatioImageView view = view("height", "1");
		// A 60 height gives 60 * 2 = 120 for the width; the 999 width spec is overridden.
		view.measure(exactly(999), exactly(60));
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(60, view.getMeasuredHeight());
	}

	@Test
	public void bothFixedFitsTheImageInsideTheLimits() {
		AspectRatioImageView view = view("width|height", "1");
		// Fitting to the width gives 300x150, which fits; fitting to the 300 height would need a
		// width of 600.
		view.measure(exactly(300), exactly(300));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void theNamedAncestorScaledByItsRatioCapsTheLimit() {
		AspectRatioImageView view = view("width|height", "0.5");
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(android.R.id.content);
		parent.addView(view);
		// The parent's 400 layout width times the ratio of 0.5 gives 200, below the 300 spec, so
		// the width is 200 and the height 100.
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
