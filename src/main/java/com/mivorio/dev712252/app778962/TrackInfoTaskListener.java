package com.mivorio.dev712252.app778962;

final class TrackInfoTaskListener implements RemoteTrackInfoTask.Callback {
    final Audio296991 outer;
    final AudioItem item;

    TrackInfoTaskListener(Audio296991 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int errorType) {
        // The failed lookup ends here: its references are cleared and the progress dialog closes.
        outer.setFreebieTrackInfoText();
        outer.waitForFreebieTrackInfo();
        new TrackInfoFailureRunnable(outer).run();
        // Only error types -1 and -3 keep the returned HTML; every other failure is dropped.
        switch (errorType) {
            case -1:
            case -3:
                outer.lastBadHtml = html;
                break;
            default:
                return;
        }
    }
}
