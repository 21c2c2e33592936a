package com.weltavik.sdfasfawetqads;

final class Audio282850FetchListener implements Fetcher.FetchListener {
    final Audio282850 owner;
    final AudioItem item;

    Audio282850FetchListener(Audio282850 audio282850, AudioItem audioItem) {
        this.owner = audio282850;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Codes -3 and -1 keep the returned html on the owner. Every other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
