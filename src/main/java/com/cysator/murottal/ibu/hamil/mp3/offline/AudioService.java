/*
 * Keeps only the latest playlist, in a volatile static field, so a write on one thread is seen by
 * later reads on others; loading and expanding are handled alike.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * Receives the playlists that the playlist manager loads and expands, and keeps the last one.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
