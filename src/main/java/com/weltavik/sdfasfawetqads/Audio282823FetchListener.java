package com.weltavik.sdfasfawetqads;

/**
 * Report-check callback tied to one audio item of the outer activity.
 */
final class Audio282823FetchListener implements Fetcher.FetchListener {
    final Audio282823 this$0;
    final AudioItem val$item;

    Audio282823FetchListener(Audio282823 audio282823, AudioItem audioItem) {
        this.this$0 = audio282823;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBad7Html. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFetched(TrackInfo2 result) {
        this.this$0.showTrackInfoFor(this.val$item, result);
    }
}
