package com.mivorio.dev712252.app778962;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio296991 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio296991 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the dialog with only title and description; all other fields are cleared so
        // earlier values do not remain.
        outer.removeDialog(3);
        outer.setFreebieTrackInfoText();
        outer.waitForFreebieTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
