/*
 * Downloads one URI into a local file in a single blocking call, so it belongs on a worker thread.
 * The callback first learns the total size, then supplies how many bytes should pass between
 * reports, then receives running byte counts and can stop the transfer by returning true. Failures
 * surface as IOException, and the connection is disconnected in every case.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI into a file with an HTTP GET, reporting progress as it goes.
 */
final class Downloader {
    interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Bytes between reports; zero or less reports after every read.
         */
        int getProgressThreshold();

        /**
         * @return true when the download has been cancelled
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Progress is reported each time another threshold of bytes has arrived, and once at the
     * end. A cancelled download stops and its partial file is removed.
     *
     * @throws IOException on an error status, on a Content-Type listed as unacceptable, or when
     *                     the transfer fails
     */
    static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the type lowercased, so "Text/HTML; charset=utf-8" is
                // matched as "text/html"; the listed types must therefore be lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            // An unknown length, -1, is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final long threshold = callback.getProgressThreshold();

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextReport = threshold;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example with a threshold of 100000: reads ending at 98304 and 106496 bytes
                    // report once, at 106496, and the next report waits for 206496.
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + threshold;
                        if (callback.onProgress(progressBytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (!cancelled) {
                    // The final report follows every finished read loop, so the callback sees the
                    // full count even below the threshold; returning true here still deletes the
                    // file.
                    cancelled = callback.onProgress(progressBytes);
                }
            }

            if (cancelled) {
                // The delete result is ignored, and a cancelled download returns normally, so the
                // caller tells cancellation apart by its own state.
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
