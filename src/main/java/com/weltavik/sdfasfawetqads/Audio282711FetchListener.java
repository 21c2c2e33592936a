package com.weltavik.sdfasfawetqads;

final class Audio282711FetchListener implements Fetcher.FetchListener {

	final Audio282711 outer;
	final AudioItem item;

	Audio282711FetchListener(Audio282711 this$0, AudioItem paramAudioItem) {
		outer = this$0;
		item = paramAudioItem;
	}

	@Override
	public final void onFetched(TrackInfo2 paramTrackInfo2) {
		outer.showTrackInfo(item, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -1 and -3 store the message. Any other code leaves the previous message
		// in place.
		switch (paramInt) {
			case -3:
			case -1:
				outer.trackInfoErrorMessage = paramString;
		}
	}
}
