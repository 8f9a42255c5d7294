/*
 * Holds one track's file URI, title, description and type, as read from a playlist file or built
 * from resources; every field is final, so an item never changes after creation.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * One track of a playlist. The file URI is also the track's key in the audio cache.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    /**
     * "audio" for a file that can be downloaded, "stream" for a stream's playlist URL.
     */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
