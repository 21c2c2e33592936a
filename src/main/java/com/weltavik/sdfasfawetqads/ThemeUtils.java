/*
 * Reads values from a Context's current theme: resolves an attribute to the resource id it refers
 * to, reads an attribute as a colour, and wraps a context in another theme. It also derives a
 * control colour from the primary text colour and an inactive colour at half that colour's alpha,
 * so getControlColor and getInactiveColor are normally used one after the other. The one-line
 * members at the end only forward to these five, so changing one of the five changes every
 * forwarder that calls it. The class holds no state.
 */
package com.weltavik.sdfasfawetqads;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a screen's theme.
 */
final class ThemeUtils {

	/**
	 * Never instantiated; every member is static.
	 */
	private ThemeUtils() {
	}

	/** The resource id an attribute of the theme refers to, or 0. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false the value is not followed through references: for an attribute
		// that points at a resource, data is that resource's id, but for an attribute holding a
		// literal, data is the literal itself. An attribute missing from the theme makes
		// resolveAttribute return false, giving 0, which is never a valid resource id.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The colour of a theme attribute (the default colour of a colour list), or 0 when the theme has none. */
	static int getAttrColor(Context context, int attr) {
		// A one-element attribute array, so the wanted value sits at index 0 of the returned
		// TypedArray.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// The default 0 is returned for a missing attribute, so callers can't tell a missing
		// attribute from a theme colour that really is 0 (transparent black).
		int color = values.getColor(0, 0);
		// The TypedArray must be recycled, and only after the read; the colour is already copied
		// into a local, so returning it afterwards is fine.
		values.recycle();
		return color;
	}

	/** The context with a theme laid over the context's own. */
	static Context getThemedContext(Context context, int theme) {
		// Each call builds a new wrapper, and attributes read through it see the given theme
		// applied over the base context's theme.
		return new ContextThemeWrapper(context, theme);
	}

	/** The colour controls are drawn in: the theme's primary text colour. */
	static int getControlColor(Context context) {
		// textColorPrimary is usually a colour state list, so this is its default colour as
		// getAttrColor reads it.
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour of a control that is off: the control colour at half its alpha. */
	static int getInactiveColor(Context context, int controlColor) {
		// Only the alpha changes, halved with integer division: 0xFF336699 becomes 0x7F336699 (255
		// / 2 = 127), and a fully transparent colour stays at alpha 0.
		return Color.argb(Color.alpha(controlColor) / 2, Color.red(controlColor), Color.green(controlColor),
				Color.blue(controlColor));
	}

	// Other names the screens call the members above by.
	static Context resolveTheme(Context context, int theme) { return getThemedContext(context, theme); }
	/**
	 * Forwarders: each one taking only a Context returns getControlColor, and each taking a
	 * controlColor returns getInactiveColor. Each taking a theme returns a wrapped Context, even
	 * where its name speaks of an accent, style or toolbar.
	 */
	static int getPrimaryColor(Context context) { return getControlColor(context); }
	static int getSecondaryColor(Context context, int controlColor) { return getInactiveColor(context, controlColor); }
	/**
	 * For the attr forwarders the names don't tell which target they use. getColor, getThemeColor
	 * and resolveColor return a colour; every other one taking an attr, getThemeAttr included,
	 * returns the raw resolved data of getAttrResourceId.
	 */
	static int themeAttrRes(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int resolveThemeRes(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int resolveColor(Context context, int attr) { return getAttrColor(context, attr); }
	static int blendColor(Context context, int controlColor) { return getInactiveColor(context, controlColor); }
	static Context obtainTheme(Context context, int theme) { return getThemedContext(context, theme); }
	static int resolveResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int getThemeAttr(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int resolveThemeAttr(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context getThemeContext(Context context, int theme) { return getThemedContext(context, theme); }
	static int getThemeColor(Context context, int attr) { return getAttrColor(context, attr); }
	static int getToolbarColor(Context context) { return getControlColor(context); }
	static int getDimmedColor(Context context, int controlColor) { return getInactiveColor(context, controlColor); }
	static int getAttrResId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int getSecondaryTextColor(Context context, int controlColor) { return getInactiveColor(context, controlColor); }
	static Context createThemedContext(Context context, int theme) { return getThemedContext(context, theme); }
	static int getTextColor(Context context) { return getControlColor(context); }
	static int resolveThemeId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context getTheme(Context context, int theme) { return getThemedContext(context, theme); }
	static int getColor(Context context, int attr) { return getAttrColor(context, attr); }
	static int getThemeAttribute(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int getResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int resolveAttr(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context getThemeFor(Context context, int theme) { return getThemedContext(context, theme); }
	static int resolveAttrId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context getStyle(Context context, int theme) { return getThemedContext(context, theme); }
	static int resolveThemeResource(Context context, int attr) { return getAttrResourceId(context, attr); }
	static int getAttributeResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context getThemeAccent(Context context, int theme) { return getThemedContext(context, theme); }
	static Context getToolbarTheme(Context context, int theme) { return getThemedContext(context, theme); }
	static Context themeFor(Context context, int theme) { return getThemedContext(context, theme); }
	static int getForegroundColor(Context context) { return getControlColor(context); }
	static int getThemeResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }
	static Context createTheme(Context context, int theme) { return getThemedContext(context, theme); }
}
