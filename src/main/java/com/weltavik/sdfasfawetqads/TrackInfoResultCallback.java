package com.weltavik.sdfasfawetqads;

final class TrackInfoResultCallback implements Fetcher.FetchListener {
    final Audio282758 audio281758;
    final AudioItem item;

    TrackInfoResultCallback(Audio282758 audio281758, AudioItem item) {
        this.audio281758 = audio281758;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        audio281758.showTrackInfo(item, trackInfo);
    }

    /**
     * Only retryAfter -3 and -1 store the error text in lastBadHtml. Every other value is
     * ignored.
     */
    @Override
    public final void onError(String error, int retryAfter) {
        switch (retryAfter) {
            case -3:
            case -1:
                audio281758.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
