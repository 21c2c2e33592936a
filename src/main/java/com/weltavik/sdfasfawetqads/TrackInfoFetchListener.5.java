package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchListener
implements Fetcher.FetchListener
{
final Audio282814 outer;
final AudioItem item;

TrackInfoFetchListener(Audio282814 paramAudioPlayer, AudioItem paramAudioItem)
{
this.outer = paramAudioPlayer;
this.item = paramAudioItem;
}

/**
 * Only error codes -3 and -1 store the message on the player. All other codes are ignored.
 */
@Override
public final void onFetchError(String paramHtml, int paramInt)
{
 switch(paramInt){
case -3:
case -1:
        outer.trackInfoError = paramHtml;
	   break;
	default:
	   break;
	}
}

@Override
public final void onFetched(TrackInfo2 info)
{
   outer.showTrackInfo(item, info);
}
}
