/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left empty, then replaces dialog 3 with dialog 2. The views are refreshed and
 * showingTrackInfo is set before the dialog opens.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

final class ShowTrackDialogTask implements Runnable {
    final Audio439102 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio439102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, whereas TrackInfoLoadCallback
        // prepares it afterwards.
        this.owner.prepareTrackDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
