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
	public final void onError(String lastBadHtml, int reason)
	{
		// Only reasons -3 and -1 keep the returned HTML on the parent. Every other error is
		// dropped without effect.
		switch (reason)
		{
			case -3:
			case -1:
				outer.lastBadHtml = lastBadHtml;
				break;
		}
	}

	private final Audio282798 outer;
	private final AudioItem item;
}
