package com.weltavik.sdfasfawetqads;

/**
 * This forwards fetch results to the owner activity for one item.
 */
final class TrackInfoFetchListener implements Fetcher.FetchListener {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoFetchListener(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}
		
		@Override
		public final void onFetched(final TrackInfo2 trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(final String savedHtml, final int errorCode) {
			// Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
			switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = savedHtml;
			}
		}
	}
