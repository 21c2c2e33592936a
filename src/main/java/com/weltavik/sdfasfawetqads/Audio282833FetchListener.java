/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of an Audio282833 activity.
 * A result goes to the owner's showTrackInfo, and a page or read error records the URL in the
 * owner's lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282833FetchListener implements Fetcher.FetchListener { final Audio282833 owner; final AudioItem item;

		Audio282833FetchListener( final Audio282833 activity,
				final AudioItem item )
		{
			owner = activity;
			this.item = item;
		}
		
		@Override
		public final void onFetched(final TrackInfo2 trackInfo)
		{
			owner.showTrackInfo(item, trackInfo);
		}
		
		
		@Override
		public final void onError(final String url,
				final int code)
		{
			// Only code -3 or -1 stores the url in lastBadHtml. Other failures are ignored.
			switch ( code ){
				case Fetcher.ERROR_PAGE:
				case Fetcher.ERROR_READ:
					owner.lastBadHtml = url;
					break;
				default:
					break;
			}           					
		}
}
