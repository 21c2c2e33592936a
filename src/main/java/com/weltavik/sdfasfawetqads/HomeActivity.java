/*
 * The title at a list position opens the class named at the same position of the other array, so
 * both arrays need the same order, and picking a title with no class entry throws. Each entry goes
 * to setClassName with this package, so it must be the full name of an activity in the app.
 */
package com.weltavik.sdfasfawetqads;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one picked.
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
