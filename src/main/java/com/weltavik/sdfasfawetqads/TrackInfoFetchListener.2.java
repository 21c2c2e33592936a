package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchListener implements TrackInfoFetcher.FetchListener {
    final Audio282721 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio282721 audio282721, final AudioItem item) {
        this.owner = audio282721;
        this.item = item;
    }

    @Override
    public final void onFetched(final TrackInfo2 info) {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onFetchError(final String lastUsedUrl, final int httpResponseCode) {
        // Only codes -3 and -1 record the failing URL in lastBadHtml. Every other code is ignored.
        switch (httpResponseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = lastUsedUrl;
                break;
        }
    }
}
