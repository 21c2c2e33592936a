/*
 * Relays fetch results to the activity: fetched track info is passed with the stored item to
 * showTrackInfo, and the read and page error codes record the failing url in the activity's
 * lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282907FetchListener implements Fetcher.FetchListener {

    @Override
    public final void onFetched(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }


    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the url on the activity. Other codes are ignored
        // here.
        switch (code) {
            case Fetcher.ERROR_READ:
            case Fetcher.ERROR_PAGE:
                activity.lastBadHtml = url;
                break;
        }
    }

    final Audio282907 activity;

    final AudioItem item;

    Audio282907FetchListener(Audio282907 pActivity, AudioItem pItem) {
        super();
        activity = pActivity;
        item = pItem;
    }

}
