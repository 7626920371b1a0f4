/*
 * Callback that, when a metadata lookup returns, fills the activity's track info fields from the
 * item and the result, then shows the info dialog.
 */
package com.mivorio.dev712252.app778962;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio296991 activity;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio296991 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // The progress dialog is dismissed before the info dialog is shown with the track details.
        activity.removeDialog(Audio296991.DIALOG_TRACK_INFO_PROGRESS_ID);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. The title and
        // description always come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // clearGettingTrackInfo runs here after the fields are set, not first as in
        // ShowTrackInfoRunnable.
        activity.clearGettingTrackInfo();
        activity.showDialog(Audio296991.DIALOG_TRACK_INFO_ID);
    }
}
