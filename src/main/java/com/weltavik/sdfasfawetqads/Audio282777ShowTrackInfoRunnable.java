package com.weltavik.sdfasfawetqads;

/**
 * Fallback that shows only the item's title and description, with the other track fields blanked.
 */
final class Audio282777ShowTrackInfoRunnable implements Runnable {
	final Audio282777 this$0;

	final AudioItem val$item;

	Audio282777ShowTrackInfoRunnable(final Audio282777 audio282777, final AudioItem audioItem) {
		this.this$0 = audio282777;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		// Shown after all fields are set so the dialog reads the current values.
		this.this$0.showDialog(2);
	}
}
