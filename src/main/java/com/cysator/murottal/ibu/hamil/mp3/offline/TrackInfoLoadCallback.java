/*
 * Turns a finished track-info lookup into the track dialog. It closes dialog 3, resets the owner's
 * track-info fields and refills them from the AudioItem plus any returned artist, album and year.
 * It then refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

final class TrackInfoLoadCallback implements LoadCallback {
    final Audio439102 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio439102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty, so the item's
        // title and description are shown in either case.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
