package com.weltavik.sdfasfawetqads;

final class Audio282833FetchListener implements Fetcher.FetchListener { final Audio282833 owner; final AudioItem item;

		Audio282833FetchListener( final Audio282833 this$0,
				final AudioItem item )
		{
			owner = this$0;
			this.item = item;
		}
		
		@Override
		public final void onFetched(final TrackInfo2 trackInfo)
		{
			// Success passes both the item and its track info to the owner.
			owner.showTrackInfo(item, trackInfo);
		}
		
		
		@Override
		public final void onError(final String reason,
				final int status)
		{
			// Only status -3 or -1 stores the reason in lastBadHtml. Other failures are ignored.
			switch ( status ){
				case -3:
				case -1:
					owner.lastBadHtml = reason;
					break;
				default:
					break;
			}           					
		}
}
