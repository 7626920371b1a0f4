package com.mivorio.dev712252.app778962;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio296991 outer;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio296991 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        outer.removeDialog(3);
        outer.setFreebieTrackInfoText();
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank rather than stale
        // values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is cleared because this path gets no stream metadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.waitForFreebieTrackInfo();
        outer.showDialog(2);
    }
}
