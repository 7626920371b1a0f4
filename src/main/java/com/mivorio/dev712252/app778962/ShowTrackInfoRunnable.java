/*
 * Runnable that shows the track info dialog for an item without fetched metadata. It closes the
 * progress dialog, clears the lookup state, and fills the title and description from the item.
 */
package com.mivorio.dev712252.app778962;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio296991 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio296991 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio296991.DIALOG_TRACK_INFO_PROGRESS_ID);
        activity.clearTrackInfoTask();
        activity.clearGettingTrackInfo();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track never
        // remain on the activity.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio296991.DIALOG_TRACK_INFO_ID);
    }
}
