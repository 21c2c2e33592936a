package com.weltavik.sdfasfawetqads;

final class Audio282841TrackInfoListener
  implements TrackInfoListener
{
  final Audio282841 this$0;
  final AudioItem val$track;

  Audio282841TrackInfoListener(Audio282841 audio, AudioItem item)
  {
    this$0 = audio;
    val$track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	    this.this$0.removeDialog(3);
	    this.this$0.pendingTrackItem = null;
	    this.this$0.trackInfoTitle = this.val$track.title;
	    // A null trackInfo resets artist, album and year to empty strings so values from an
	    // earlier track do not remain.
	    if (trackInfo != null) {
	      this.this$0.trackInfoArtist = trackInfo.artist;
	      this.this$0.trackInfoAlbum = trackInfo.album;
	      this.this$0.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.this$0.trackInfoArtist = "";
	      this.this$0.trackInfoAlbum = "";
	      this.this$0.trackInfoYear = "";
	    }
	    // Every field is set before the scroll position is reset and showDialog(2) runs.
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.val$track.description;

	    this.this$0.trackInfoScrollY = 0;
	    this.this$0.showingTrackInfo = true;
	    this.this$0.trackInfoLoader = null;

	    this.this$0.showDialog(2);
  }
}
