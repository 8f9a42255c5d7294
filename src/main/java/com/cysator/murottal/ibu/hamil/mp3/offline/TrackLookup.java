/*
 * Fetches a playlist over HTTP and parses it into a PlaylistResult. The listener hears exactly
 * once: onResult with at least one entry, or onError with a code that separates a failed
 * connection, an HTTP error status and a body that yields no entries. lookup blocks while it
 * reads. parse does no I/O, so it can run on any string.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Looks up what a stream plays: fetches the stream's playlist (PLS or M3U) and reads its entries.
 */
final class TrackLookup {
    interface ResultListener {
        void onResult(PlaylistResult result);

        /**
         * @param code -1 the response is no playlist, -2 no connection, -3 an HTTP error status
         */
        void onError(String response, int code);
    }

    /**
     * The response string passed with these codes is the parsed body, the exception message, or
     * the error body.
     */
    static final int ERROR_NOT_A_PLAYLIST = -1;
    static final int ERROR_NO_CONNECTION = -2;
    static final int ERROR_HTTP_STATUS = -3;

    private TrackLookup() {
    }

    /**
     * Fetches on the calling thread, so it is called off the main thread.
     *
     * @return the result that went to the listener's onResult, or null when onError was called
     */
    static PlaylistResult lookup(String playlistUrl, ResultListener listener) {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            try {
                // Any status of 400 or more counts as an error. The error stream's text, or an
                // empty string when there is none, goes to the listener in place of the body.
                if (connection.getResponseCode() >= 400) {
                    listener.onError(read(connection.getErrorStream()), ERROR_HTTP_STATUS);
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                // Runs on the error path and the success path alike, including when reading the
                // body throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_NO_CONNECTION);
            return null;
        }

        PlaylistResult result = parse(body);
        // A 200 response holding, say, an HTML page yields no entries and is reported as not a
        // playlist, with the whole body attached.
        if (result.entries.isEmpty()) {
            listener.onError(body, ERROR_NOT_A_PLAYLIST);
            return null;
        }
        listener.onResult(result);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no body, so a missing stream reads
        // as empty text.
        if (in == null) {
            return "";
        }
        // Collects every byte before decoding, so a multi-byte UTF-8 character split across two
        // buffer reads stays intact. The try block also closes the stream.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * A PLS file starts with "[playlist]" and numbers its FileN and TitleN lines. In an M3U file
     * each URL line is an entry, titled by an "#EXTINF:length,title" line before it.
     */
    static PlaylistResult parse(String body) {
        PlaylistResult result = new PlaylistResult();
        // Trimming first keeps a leading blank line from hiding the PLS header, and the split
        // accepts both LF and CRLF. An empty body still gives one empty line, so lines[0] always
        // exists.
        String[] lines = body.trim().split("\r?\n");

        if (lines[0].trim().equalsIgnoreCase("[playlist]")) {
            // TreeMaps order the entries by their number, not by line order: File2 written before
            // File1 still yields entry 1 first.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            for (String line : lines) {
                // Splits at the first '=' only, so a URL containing '=' keeps it in the value.
                // Lines without '=', such as the header, are skipped.
                String[] pair = line.trim().split("=", 2);
                String key = pair[0].toLowerCase();
                if (pair.length < 2) {
                    continue;
                }
                try {
                    // The digits after the prefix become the map key. A key such as FileX fails
                    // parseInt and is dropped, and a repeated number keeps its last value.
                    if (key.startsWith("file")) {
                        files.put(Integer.parseInt(key.substring(4)), pair[1].trim());
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(key.substring(5)), pair[1].trim());
                    }
                } catch (NumberFormatException e) {
                    // not an entry line
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A file with no TitleN of the same number gets a null title. Titles that have no
                // matching FileN are dropped.
                result.entries.add(new PlaylistResult.Entry(file.getValue(), titles.get(file.getKey())));
            }
        } else {
            String title = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Everything after the first comma is the title, so "#EXTINF:-1,A, B" gives
                    // "A, B". A line with no comma clears the title.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (URLUtil.isNetworkUrl(line) && !line.contains(" ")) {
                    result.entries.add(new PlaylistResult.Entry(line, title));
                    title = null;
                }
            }
        }
        return result;
    }
}
