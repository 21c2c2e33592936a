/*
 * A preference fragment whose onCreatePreferences adds no preferences, so its screen starts empty.
 */
package com.weltavik.sdfasfawetqads;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
