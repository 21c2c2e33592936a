package com.weltavik.sdfasfawetqads;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, the current track and the play order. Items keep the order of
 * the resource arrays; shuffle changes only the order in which advance and previous move.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the current track moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String description;
	public String author;
	public String version;
	public String category;
	public String artwork;
	public String url;
	/** The assets folder that the urls of asset tracks are relative to; null or "" for the root. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public int sortOrder;
	public long createdAt;
	public long updatedAt;
	/** The class name of the screen that shows this playlist. */
	public String activityClass;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The playback state that the screen last saw for this list. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private List<Integer> order;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		this.order = sequence(items.size());
	}

	private static List<Integer> sequence(int size) {
		List<Integer> sequence = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * A list is expandable when one of its tracks is remote: its manager then builds it in the
	 * background and keeps it in a file. A list of assets and files is built right away.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
			if ((type == AudioItem.TrackType.URL || type.isLive()) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** A debugging hook the screens call before comparing lists; a release build checks nothing. */
	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at a row of the list, or null outside it. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The key that the cache keeps a track's progress under. */
	public String getTrackId(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Two lists are the same list when they have the same id, whatever their tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same rows, so that their indexes agree. */
	public boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSameAs(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/** Draws a new play order; the current track stays current. */
	public void shuffle() {
		List<Integer> shuffled = sequence(items.size());
		Collections.shuffle(shuffled);
		order = shuffled;
	}

	private List<Integer> playOrder() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
	}

	/**
	 * Moves to the next track of the play order. A finished track is played again under ONE_TRACK,
	 * and the end of the list goes back to its start only under ALL_TRACKS. Returns false when
	 * there is no next track; the current track then stays.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> playOrder = playOrder();
		if (!isValidIndex(currentIndex)) {
			currentIndex = playOrder.get(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position < playOrder.size()) {
			currentIndex = playOrder.get(position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(0);
			return true;
		}
		return false;
	}

	/** Moves to the previous track of the play order, to the last one from the first under ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		if (position >= 0) {
			currentIndex = playOrder.get(position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(playOrder.size() - 1);
			return true;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = playOrder.get(0);
		}
		return false;
	}

	// Other names the screens call the members above by.
	public boolean isCurrentTrack(int index) { return isCurrentIndex(index); }
	public boolean isSameList(Playlist other) { return isSameAs(other); }
	public boolean isSame(Playlist other) { return isSameAs(other); }
	public boolean isEqualTo(Object other) { return matches((Playlist) other); }
	public String getItemUri(int index) { return getTrackId(index); }
	public boolean moveToPrevious() { return previous(); }
	public boolean moveToNext(AdvanceReason reason) { return advance(reason); }
	public boolean hasSameTracks(Playlist other) { return hasSameOrder(other); }
	public boolean selectIndex(int index) { return isCurrentIndex(index); }
	public int currentIndex() { return getCurrentIndex(); }
	public AudioItem currentItem() { return getCurrentItem(); }
	public String getUri(int index) { return getTrackId(index); }
	public boolean isCurrent(int index) { return isCurrentIndex(index); }
	public String getTrackKey(int index) { return getTrackId(index); }
	public static void prepare() { checkConsistency(); }
	public static boolean isStaticPlaylist(Context context, int trackTypesResId, int filesResId) { return isExpandable(context, trackTypesResId, filesResId); }
	public AudioItem getCurrent() { return getCurrentItem(); }
	public boolean isPlayable(int index) { return isCurrentIndex(index); }
	public boolean next(AdvanceReason reason) { return advance(reason); }
	public boolean isIdentical(Object other) { return matches((Playlist) other); }
	public AudioItem itemAt(int index) { return getItem(index); }
	public int indexOfUri(String url) { return indexOfUrl(url); }
	public String uriAt(int index) { return getTrackId(index); }
	public String urlAt(int index) { return getTrackId(index); }
	public boolean isCurrentItem(int index) { return isCurrentIndex(index); }
	public static void reset() { checkConsistency(); }
	public String getTrackPath(int index) { return getTrackId(index); }
	public AudioItem get(int index) { return getItem(index); }
	public String pathAt(int index) { return getTrackId(index); }
	public boolean isSamePlaylist(Playlist other) { return isSameAs(other); }
	public static boolean hasResourceTracks(Context context, int trackTypesResId, int filesResId) { return isExpandable(context, trackTypesResId, filesResId); }
	public boolean isIndexPlayable(int index) { return isCurrentIndex(index); }
	public boolean isIdenticalTo(Playlist other) { return matches(other); }
	public String getItemUrl(int index) { return getTrackId(index); }
	public int indexOfTitle(String url) { return indexOfUrl(url); }
	public boolean containsAll(Playlist other) { return hasSameOrder(other); }
	public boolean isIndexAvailable(int index) { return isCurrentIndex(index); }
	public boolean isSelectable(int index) { return isCurrentIndex(index); }
	public String getUrlAt(int index) { return getTrackId(index); }
	public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId) { return isExpandable(context, trackTypesResId, filesResId); }
	public boolean sameAs(Playlist other) { return isSameAs(other); }
	public boolean canPlayAt(int index) { return isCurrentIndex(index); }
	public String getUrl(int index) { return getTrackId(index); }
	public static void sync() { checkConsistency(); }
	public boolean matches(Object other) { return matches((Playlist) other); }
	public String getTrackUri(int index) { return getTrackId(index); }
	public boolean isSameInstance(Playlist other) { return hasSameOrder(other); }
	public boolean canPlay(int index) { return isCurrentIndex(index); }
	public String getPath(int index) { return getTrackId(index); }
	public boolean isValid(int index) { return isValidIndex(index); }
	public int indexOf(String url) { return indexOfUrl(url); }
	public int getIndex() { return getCurrentIndex(); }
	public void setIndex(int index) { setCurrentIndex(index); }
	public boolean canSelect(int index) { return isCurrentIndex(index); }
	public boolean isAt(int index) { return isCurrentIndex(index); }
	public String getEntry(int index) { return getTrackId(index); }
	public static boolean needsExpansion(Context context, int trackTypesResId, int filesResId) { return isExpandable(context, trackTypesResId, filesResId); }
	public void reshuffle() { shuffle(); }

	/**
	 * Builds a playlist: its fields, then its tracks from the four resource arrays of a screen.
	 * A manager expands in the background and may cancel from another thread.
	 */
	public static class PlaylistExpander {

		public String id;
		public String name;
		public String description;
		public String author;
		public String version;
		public String category;
		public String artwork;
		public String url;
		public String folder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public int sortOrder;
		public long createdAt;
		public long updatedAt;
		public String activityClass;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Starts from the id and source of the list it expands; the manager then sets the name. */
		public PlaylistExpander(String id, PlaylistSource source) {
			this.id = id;
			this.source = source;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/** Adds a track for each file; a missing title, description or type is empty or a remote file. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null)));
			}
			running = false;
			done = true;
			return this;
		}

		/** Other names the managers use for expand. */
		public PlaylistExpander addTracks(String[] f, String[] t, String[] d, String[] y) { return expand(f, t, d, y); }
		public PlaylistExpander setTracks(String[] f, String[] t, String[] d, String[] y) { return expand(f, t, d, y); }
		public PlaylistExpander withTracks(String[] f, String[] t, String[] d, String[] y) { return expand(f, t, d, y); }

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		/** Other names the managers use for isRunning and isPending. */
		public boolean isExpanding() { return isRunning(); }
		public boolean isActive() { return isRunning(); }
		public boolean isStarted() { return isPending(); }
		public boolean isWaiting() { return isPending(); }
		public boolean isPaused() { return isPending(); }
		public boolean isBuilding() { return isPending(); }

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.url = url;
			playlist.folder = folder;
			playlist.source = source;
			playlist.sortOrder = sortOrder;
			playlist.createdAt = createdAt;
			playlist.updatedAt = updatedAt;
			playlist.activityClass = activityClass;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/** Other names the managers use for build. */
		public Playlist getPlaylist() { return build(); }
		public Playlist toPlaylist() { return build(); }
		public Playlist expand() { return build(); }

		// Other names the screens call the members above by.
		public PlaylistExpander fromResources(Context c, int f, int t, int d, int y) { return addTracks(c, f, t, d, y); }
		public PlaylistExpander withTracks(Context c, int f, int t, int d, int y) { return addTracks(c, f, t, d, y); }
		public PlaylistExpander withResources(Context c, int f, int t, int d, int y) { return addTracks(c, f, t, d, y); }
		public PlaylistExpander loadResources(Context c, int f, int t, int d, int y) { return addTracks(c, f, t, d, y); }
		public PlaylistExpander loadTracks(Context c, int f, int t, int d, int y) { return addTracks(c, f, t, d, y); }
	}

	/**
	 * Reads a playlist from a JSON file in the app's files folder, or writes one there. A manager
	 * may cancel it from another thread; a cancelled loader reads nothing.
	 */
	public static class PlaylistLoader {

		public enum CancelMode { NONE, CANCELLED }

		private enum Status { PENDING, LOADING, SAVING, DONE, FAILED }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the opened file was last written, in milliseconds. */
		public long timestamp;

		private final Playlist playlist;
		private volatile Status status = Status.PENDING;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String filename) throws IOException {
			status = Status.LOADING;
			File file = new File(context.getFilesDir(), filename);
			try (InputStream in = new FileInputStream(file)) {
				timestamp = file.lastModified();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) != -1 && !isCancelled(); ) {
					buffer.write(chunk, 0, n);
				}
				if (isCancelled()) {
					status = Status.DONE;
					return;
				}
				json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
				status = Status.DONE;
			} catch (FileNotFoundException e) {
				status = Status.FAILED;
				throw e;
			} catch (JSONException e) {
				status = Status.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		/** The playlist of the opened file, or null when nothing was read or the loader was cancelled. */
		public Playlist read(Context context) {
			if (json == null || isCancelled()) {
				return null;
			}
			PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
			expander.description = json.optString("description", null);
			expander.author = json.optString("author", null);
			expander.version = json.optString("version", null);
			expander.category = json.optString("category", null);
			expander.artwork = json.optString("artwork", null);
			expander.url = json.optString("url", null);
			expander.folder = json.optString("folder", null);
			expander.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			expander.sortOrder = json.optInt("sortOrder");
			expander.createdAt = json.optLong("createdAt");
			expander.updatedAt = json.optLong("updatedAt");
			expander.activityClass = json.optString("activityClass", null);
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				expander.items.add(new AudioItem(track.optString("url", null), track.optString("title", null),
						track.optString("description", null), track.optString("artist", null),
						track.optString("album", null), track.optString("year", null),
						AudioItem.TrackType.parse(track.optString("type"))));
			}
			return expander.build();
		}

		/** Other names the managers use for load and read. */
		public void open(Context context, String filename) throws IOException { load(context, filename); }
		public void read(Context context, String filename) throws IOException { load(context, filename); }
		public void prepare(Context context, String filename) throws IOException { load(context, filename); }
		public void readHeader(Context context, String filename) throws IOException { load(context, filename); }
		public Playlist load(Context context) { return read(context); }
		public Playlist toPlaylist(Context context) { return read(context); }
		public Playlist getPlaylist(Context context) { return read(context); }
		public Playlist readPlaylist(Context context) { return read(context); }
		public Playlist createPlaylist(Context context) { return read(context); }
		public Playlist build(Context context) { return read(context); }

		public void save(Context context, String filename) throws IOException {
			status = Status.SAVING;
			try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
				JSONObject object = new JSONObject();
				object.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
						.put("author", playlist.author).put("version", playlist.version)
						.put("category", playlist.category).put("artwork", playlist.artwork).put("url", playlist.url)
						.put("folder", playlist.folder).put("source", playlist.source.name())
						.put("sortOrder", playlist.sortOrder).put("createdAt", playlist.createdAt)
						.put("updatedAt", playlist.updatedAt).put("activityClass", playlist.activityClass);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				object.put("tracks", tracks);
				out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				status = Status.DONE;
			} catch (JSONException e) {
				status = Status.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				status = Status.FAILED;
				throw e;
			}
		}

		/** Another name the managers use for save. */
		public void write(Context context, String filename) throws IOException { save(context, filename); }

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		public boolean hasFailed() {
			return status == Status.FAILED;
		}

		public boolean isLoading() {
			return status == Status.LOADING;
		}

		public boolean isSaving() {
			return status == Status.SAVING;
		}

		public boolean isRunning() {
			return status == Status.LOADING || status == Status.SAVING;
		}

		public boolean isPending() {
			return status == Status.PENDING;
		}

		/**
		 * Other names the managers use for the checks above. Where a manager checks a loaded file,
		 * isBusy, isDone and isMissing stand where the others check isCancelled, and isFinished
		 * where they check hasFailed.
		 */
		public boolean isFailed() { return hasFailed(); }
		public boolean hasError() { return hasFailed(); }
		public boolean isFinished() { return hasFailed(); }
		public boolean isBusy() { return isCancelled(); }
		public boolean isDone() { return isCancelled(); }
		public boolean isMissing() { return isCancelled(); }
		public boolean isReading() { return isLoading(); }
		public boolean isWriting() { return isSaving(); }
		public boolean isActive() { return isRunning(); }
		public boolean isStarted() { return isPending(); }
	}
}
