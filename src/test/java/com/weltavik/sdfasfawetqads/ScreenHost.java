package com.weltavik.sdfasfawetqads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the screen tests, as a device would: it creates the bound services,
 * hands each started service its intent, plays every data source as a one-minute track and opens
 * screens from the home screen.
 */
final class ScreenHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	final AudioService audio;
	/** The last intent that started the ringtone service. */
	Intent lastSetRingtone;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				cache.onBind(cacheIntent));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
	}

	/**
	 * Lets the main thread run, then the services started meanwhile, until nothing is left. A bind
	 * is listed as a start too: the bound services take it as a command, except the cache's bind
	 * intent, which has no action.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void run() throws ClassNotFoundException {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == SetRingtoneService.class) {
				lastSetRingtone = intent;
			}
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, round);
			} else if (type == AudioCacheService.class && intent.getAction() != null) {
				cache.onStartCommand(intent, 0, round);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class) type, intent).create().handleIntent()
						.destroy();
			}
		}
	}

	/** Opens the screen from the home screen by its title, as a user would, and lets it load. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	<T extends Activity> T open(Class<T> screen) throws ClassNotFoundException {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
				"string", app.getPackageName()));
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<T> controller = (ActivityController) Robolectric.buildActivity(
				(Class) Class.forName(intent.getComponent().getClassName()), intent).setup();
		run();
		return controller.get();
	}

	/** Runs the app until a background task has done what the test waits for, and gives the latest dialog. */
	Dialog await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100; i++) {
			run();
			try {
				if (done.getAsBoolean()) {
					// A task may have done its work without its result having reached the main
					// thread yet: wait for the tasks queued so far, then let the result run.
					FutureTask<Void> queued = new FutureTask<>(() -> null);
					AsyncTask.SERIAL_EXECUTOR.execute(queued);
					queued.get(5, TimeUnit.SECONDS);
					run();
					break;
				}
			} catch (NullPointerException notYet) {
				// the dialog waited for is not there yet
			}
			Thread.sleep(20);
		}
		return ShadowDialog.getLatestDialog();
	}

	/** Opens a row's context menu as a long press does, picks its item of a group and lets it run. */
	void pickFromRowMenu(Activity screen, int row, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		run();
	}

	/** Gives the bundled tone a tag, as its file would hold it. */
	void tagTone(int key, String value) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor tone = app.getAssets().openFd("tone.wav");
		ShadowMediaMetadataRetriever.addMetadata(
				DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()), key, value);
	}

	/** The row of a track in the screen's list. */
	static View row(Activity screen, int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
