package com.mivorio.dev712252.app778962;

final class TrackInfoTaskListener implements RemoteTrackInfoTask.Callback {
    final Audio296991 activity;
    final AudioItem item;

    TrackInfoTaskListener(Audio296991 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String uri, int errorType) {
        // The failed lookup ends here: its references are cleared and the progress dialog closes.
        activity.clearTrackInfoTask();
        activity.clearGettingTrackInfo();
        new TrackInfoFailureRunnable(activity).run();
        // Only error types -1 and -3 keep the stream URI; every other failure is dropped.
        switch (errorType) {
            case -1:
            case -3:
                activity.lastBadHtml = uri;
                break;
            default:
                return;
        }
    }
}
