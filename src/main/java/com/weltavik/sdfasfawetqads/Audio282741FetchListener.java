/*
 * Passes a metadata fetch result for one item to the activity's showTrackInfo, and records the
 * failing URL in lastBadHtml for page and read errors.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282741FetchListener implements Fetcher.FetchListener {
    final Audio282741 activity;
    final AudioItem item;

    Audio282741FetchListener(Audio282741 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onFetched(final TrackInfo2 metadata) {
        // The item bound at construction is passed along with the result.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep url in lastBadHtml. All other codes are ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                activity.lastBadHtml = url;
                break;
        }
    }
}
