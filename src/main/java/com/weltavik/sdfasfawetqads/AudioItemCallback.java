package com.weltavik.sdfasfawetqads;

import com.weltavik.sdfasfawetqads.Fetcher.FetchListener;

final class AudioItemCallback implements FetchListener
{
	AudioItemCallback(Audio282798 parent, AudioItem item)
	{
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 result)
	{
		outer.handleAudioItem(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only ERROR_PAGE and ERROR_READ keep the stream's URL on the parent. Every other error is
		// dropped without effect.
		switch (code)
		{
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				outer.lastBadHtml = url;
				break;
		}
	}

	private final Audio282798 outer;
	private final AudioItem item;
}
