package com.weltavik.sdfasfawetqads;

final class Audio282827FetchListener
	implements Fetcher.FetchListener
{
	final Audio282827 activity;

	final AudioItem item;

	Audio282827FetchListener(Audio282827 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;

	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only reasons -3 and -1 store the message in lastBadHtml. All other reasons are ignored.
	 */
	@Override
	public final void onError(String errMsg, int reason) {
		switch (reason) {
			case -3:
			case -1:
				this.activity.lastBadHtml = errMsg;
				//$FALL-THROUGH$
			default:
				break;
		}
	}
}
