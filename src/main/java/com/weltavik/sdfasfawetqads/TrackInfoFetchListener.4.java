package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchListener implements Fetcher.FetchListener {
    final Audio282745 owner;
    final AudioItem tempInfo;
    TrackInfoFetchListener(Audio282745 activity, AudioItem item) {
        owner = activity;
        tempInfo = item;
    }

    @Override
    public final void onFetched(TrackInfo2 info) {
        owner.onTrackInfoReady(tempInfo, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 keep the returned html in owner.lastBadHtml. Every other status
        // is ignored.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
