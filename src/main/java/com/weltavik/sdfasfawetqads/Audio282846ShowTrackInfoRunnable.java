package com.weltavik.sdfasfawetqads;

/**
 * Fallback that opens the info dialog with only the item's title and description. The fetched
 * fields are cleared.
 */
final class Audio282846ShowTrackInfoRunnable implements Runnable {
	
	final Audio282846 this$0;
	final AudioItem val$item;
	
	Audio282846ShowTrackInfoRunnable(final Audio282846 a, final AudioItem i) {
		this.this$0 = a;
		this.val$item = i;
	}
	
	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.gettingTrackInfoItem = null;
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
