/*
 * Holds what TrackLookup.parse read from a stream playlist: each entry is a URL plus a title that
 * may be null, kept in the order added.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a stream's playlist (PLS or M3U), in file order.
 */
final class PlaylistResult {
    static final class Entry {
        final String url;
        final String title;

        Entry(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }

    final List<Entry> entries = new ArrayList<>();
}
