/*
 * Runs file downloads one at a time on the IntentService worker thread, with each request
 * described by intent extras. Progress is reported through local broadcasts: DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A cancel request is checked in onStartCommand on
 * the main thread, before the request is queued. It sets the volatile cancelled flags on the
 * service and on the current ProgressListener. The worker sees those flags through onProgress and
 * after downloadFile returns.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Written from the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Along with timestamp, holds the most recent download's values so that onStartCommand can
     * match a cancel request against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
     * can rely on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the saved file, or null on IOException or missing arguments. An existing file with
     * overwrite false is returned without downloading. For example, the directory "/sdcard/Music"
     * and a URI ending "surah.mp3" resolve to "/sdcard/Music/surah.mp3".
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callbackExtras)
    {
        if (fromUri == null || toPath == null)
            return null;

        File target = new File(toPath);
        if (target.isDirectory())
        {
            // If the path is an existing folder then use the filename from the supplied URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            target = new File(target, filename);
        }

        // No DOWNLOADING broadcast is sent here, but onHandleIntent still reports DOWNLOADED for
        // this existing file.
        if (!overwrite && target.exists())
            return target;

        // A full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // If acquiring fails, the error is logged and the download goes ahead without
                    // the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            final String filename = target.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the caller's extras lets receivers match each broadcast to their own
            // request.
            if (callbackExtras != null)
                intent.putExtras(callbackExtras.getExtras());
            intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(intent);

            // Stored in a field so that onStartCommand and onDestroy can flag this transfer as
            // cancelled while it runs.
            progressListener = new ProgressListener(fromUri, new Intent(callbackExtras));
            Downloader.download(fromUri, target, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Reports the failure and leaves target null, so onHandleIntent sends no DOWNLOADED
            // broadcast.
            broadcastError(fromUri, e.getMessage(), callbackExtras);
            target = null;
        } finally
        {
            // The isHeld check covers a lock whose acquire failed or was never attempted.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return target;
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the extras of the whole request intent before the URI extra is set.
        if (intent != null)
            broadcast.putExtras(intent);
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent);
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", fromUri);
        // The message comes from the exception and may be null.
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags any download in progress so that it stops at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Called on the worker thread once for each queued intent, in order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel requests were handled in onStartCommand. They are queued only so the service
        // stops once the downloads before them are done.
        if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // A cancel of the previous download does not carry over to this one.
        cancelled = false;
        this.fromUri = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Unless the caller says otherwise, existing files are replaced.
        final boolean overwrite = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.OVERWRITE", true);

        // This fromUri is the field set just above, so a missing FROM_URI or TO_PATH extra
        // produces an ERROR broadcast instead of a download.
        if (fromUri != null && toPath != null)
        {
            final File target = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled)
                broadcastCancelled(this.fromUri, intent);
            else if (target != null)
                broadcastDownloaded(this.fromUri, target.getAbsolutePath(), intent);
        } else broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a cancel can take effect while the
        // worker is busy.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean fresh = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // must equal the current one, and must be fresh. For example, with a current
                // timestamp of 1000, a cancel stamped 900 is ignored, while one stamped 0 or 1200
                // is applied.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && fresh))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            }
        }
        // Every intent is queued, cancel requests included, so the service stops only after the
        // earlier work is finished.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Replaced for each download and read from the main thread, hence volatile.
     */
    volatile ProgressListener progressListener;

    /**
     * Bridges Downloader callbacks to PROGRESS broadcasts, and reports cancellation back through
     * the return value of onProgress.
     */
    private final class ProgressListener implements Downloader.DownloadCallback
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent callbackExtras;
        /**
         * Stays 0 until setTotalBytes is called, which makes the threshold fall back to 2MB.
         */
        private long totalBytes;

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * Every 5% of the file or 2MB, whichever is larger
         *
         * @return The progress threshold size
         */
        @Override
        public final int getProgressThreshold()
        {
            // A 100MB file gives 5,242,880 bytes, which is above 2MB. A 10MB file gives 524,288,
            // so the 2MB value of 2,097,152 wins.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts the progress unless the download was cancelled.
         *
         * @param progressBytes The number of bytes downloaded so far
         * @return Whether the download has been cancelled
         */
        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, callbackExtras);
            return cancelled;
        }

        ProgressListener(String fromUri, Intent callbackExtras)
        {
            this.fromUri = fromUri;
            this.callbackExtras = callbackExtras;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
}
