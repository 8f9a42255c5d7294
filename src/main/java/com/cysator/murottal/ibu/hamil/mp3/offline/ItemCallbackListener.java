package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * Listener for track lookup callbacks.
 */
final class ItemCallbackListener implements TrackLookup.ResultListener {

    /**
     * Forwards TrackLookup results for one AudioItem to its owner.
     */
    final Audio439102 owner;

    final AudioItem item;

    ItemCallbackListener(Audio439102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int code) {
        // only the responses of an HTTP error status and of no playlist are kept
        if (code != TrackLookup.ERROR_HTTP_STATUS && code != TrackLookup.ERROR_NOT_A_PLAYLIST)
            return;

        // Each kept response overwrites any earlier lastBadHtml.
        this.owner.lastBadHtml = response;
    }
}
