package com.weltavik.sdfasfawetqads;

final class TrackInfoResultCallback implements TrackInfoFetcher.ResultCallback {
    final Audio282758 audio281758;
    final AudioItem item;

    TrackInfoResultCallback(Audio282758 audio281758, AudioItem item) {
        this.audio281758 = audio281758;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio281758.showTrackInfo(item, trackInfo);
    }

    /**
     * Only retryAfter -3 and -1 store the error text in lastTrackInfoHtml. Every other value is
     * ignored.
     */
    @Override
    public final void onError(String error, int retryAfter) {
        switch (retryAfter) {
            case -3:
            case -1:
                audio281758.lastTrackInfoHtml = error;
                break;
            default:
                break;
        }
    }
}
