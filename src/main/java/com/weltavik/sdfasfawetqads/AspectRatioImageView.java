/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * a flag attribute, an optional ancestor view id and two ratios. onMeasure takes the spec sizes
 * minus padding and may cap them by a fraction of that ancestor's size. It then scales the
 * drawable to fit and passes EXACTLY specs to ImageView.onMeasure. Without a drawable, a usable
 * intrinsic size or a flag, it measures with the incoming specs unchanged.
 */
package com.weltavik.sdfasfawetqads;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A slightly modified ImageView that can be fixed height, fixed width or none
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class AspectRatioImageView extends ImageView {

	/**
	 * Should the width of this view be fixed
	 */
	private final boolean fixWidth;

	/**
	 * Should the height of this view be fixed
	 */
	private final boolean fixHeight;

	// Id of an ancestor whose size caps the available space; -1 means no ancestor is used.
	private final int parentViewId;
	// The share of the ancestor's width (and below, height) used as the cap; when both stay at 1
	// the ancestor lookup is skipped.
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Values are read by position in the styleable array (0 flags, 1 height ratio, 2 ancestor
		// id, 3 width ratio), so these indexes depend on that array's order.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		// Bit value 1 fixes the width and bit value 2 fixes the height; 3 sets both and the
		// default 0 sets neither.
		this.fixWidth = (a.getInt(0, 0) & 1) == 1;
		this.fixHeight = (a.getInt(0, 0) & 2) == 2;
		this.parentViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1f);
		this.heightRatio = a.getFloat(1, 1f);

		// The TypedArray is recycled only after every value has been copied into the final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingCompensationWidth = getPaddingLeft() + getPaddingRight();
		final int paddingCompensationHeight = getPaddingTop() + getPaddingBottom();

		// The space for the image is the spec size minus padding; with a small spec and large
		// padding this can be zero or negative.
		double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingCompensationWidth;
		double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingCompensationHeight;

		double denominatorWidth;
		double denominatorHeight;

		if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {

			View parentView = (View) getParent();

			// Walks up the parent chain and stops at the first view whose id matches; when none
			// matches, the loop ends with the caps unchanged.
			while (parentView != null) {

				if (parentView.getId() == parentViewId) {

					// An ancestor normally records its measured size only after measuring its
					// children, so these values can come from an earlier pass, or be 0 on the
					// first one.
					final int parentWidth = parentView.getMeasuredWidth();
					final int parentHeight = parentView.getMeasuredHeight();

					final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

					if (parentLayoutParams != null) {

						// A fixed positive layout size is preferred, and MATCH_PARENT and
						// WRAP_CONTENT are negative, so they use the measured size instead; e.g.
						// width 400, ratio 0.5 and padding 20 give 400*0.5-20 = 180.
						if (parentLayoutParams.width > 0) {
							denominatorWidth = (parentLayoutParams.width * widthRatio) - paddingCompensationWidth;
						} else {
							denominatorWidth = (parentWidth * widthRatio) - paddingCompensationWidth;
						}

						if (parentLayoutParams.height > 0) {
							denominatorHeight = (parentLayoutParams.height * heightRatio) - paddingCompensationHeight;
						} else {
							denominatorHeight = (parentHeight * heightRatio) - paddingCompensationHeight;
						}

						// Caps only tighten: a limit replaces the max only when it is positive and
						// smaller, e.g. max 300 with limit 180 gives 180, while a limit of -5
						// keeps 300.
						maxHeight = denominatorHeight > 0 && (maxHeight > denominatorHeight) ? denominatorHeight : maxHeight;
						maxWidth = denominatorWidth > 0 && (maxWidth > denominatorWidth) ? denominatorWidth : maxWidth;
					}

					break;
				}

				parentView = (View) parentView.getParent();
			}
		}

		final Drawable d = getDrawable();
		double h;
		double w;

		if (d != null) {

			// If both fixWidth and fixHeight is set, then fit to width and height. This causes extra height,
			// but shows image enitrely.
			if (fixWidth && fixHeight) {

				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they skip scaling and use the
				// incoming specs.
				if ((w > 0) && (h > 0)) {
					double xScale = Math.abs(maxWidth / w);
					double yScale = Math.abs(maxHeight / h);
					// Taking the smaller scale makes the image fit both limits; e.g. max 300x300
					// and intrinsic 200x100 give scales 1.5 and 3, so the image is 300x150, and
					// padding is then added back.
					double scale = Math.min(xScale, yScale);

					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					int newWidth = (int) ((w * scale) + 0.5);
					int newHeight = (int) ((h * scale) + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingCompensationWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight + paddingCompensationHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {

				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();

				// If fixWidth is set, then show extra empty space.
				if (w > 0) {
					// Height follows the width scale, e.g. max width 300 and intrinsic 200x100
					// give 1.5 and a height of 150 plus vertical padding, while the width spec is
					// passed on unchanged.
					double xScale  = maxWidth / w;
					int newHeight = (int) ((h * xScale) + 0.5);

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight + paddingCompensationHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {

				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();

				// If fixHeight is set, then show extra empty space.
				if (h > 0) {
					// Mirror of the width case: width follows the height scale and the height spec
					// is passed on unchanged.
					double yScale = maxHeight / h;
					int newWidth = (int) ((w * yScale) + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingCompensationWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
