/*
 * Tests AudioCacheService and the FileDownloader, AudioCacheLoader and AudioCacheSaver services it
 * works with, through their intents and local broadcasts. Every test builds a fresh AppHost
 * against StubServer and records every broadcast it listens for. It then checks the order and
 * extras of those broadcasts along with files on disk and the controller's answers. Action and
 * extra names are built from strings, so renaming one in the app breaks these tests without a
 * compile error.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name below.
     */
    private static final String P = "com.cysator.murottal.ibu.hamil.mp3.offline.";
    private static final String TRACK = StubServer.ROOT + "track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast that setUp's receiver matched, in arrival order; tests filter it by action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept so that tearDown can unregister every receiver from the current LocalBroadcastManager.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // putCacheMap is static, so the stored map for "cache" is reset before the host creates
        // the service.
        AudioCacheService.putCacheMap("cache", null);
        host = new AppHost(AudioCacheService.class);
        // Listens to every broadcast that the cache, the downloader, the loader and the saver
        // send, so tests can check the order across services.
        listen(received::add, "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Services are destroyed before the receivers are unregistered, so broadcasts sent during
        // onDestroy are still recorded.
        host.stop();
        receivers.forEach(LocalBroadcastManager.getInstance(app)::unregisterReceiver);
    }

    private void listen(Consumer<Intent> handler, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; broadcasts with
        // no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private Intent cacheAction(String action) {
        // Explicit intent to AudioCacheService with an action from its AudioCache.action family
        // and no data.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void loadCache(String filename) {
        app.startService(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", filename));
        // Each helper starts the service and runs the host until the whole chain, including any
        // downloader or saver it starts, is quiet.
        host.run();
    }

    private void download(String uri) {
        app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        host.run();
    }

    private AudioCacheController controller() {
        return host.service(AudioCacheService.class);
    }

    private List<Intent> received(String action) {
        // Filtering a list in arrival order keeps the order in which the broadcasts came.
        return received.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private List<String> extras(String action, String extra) {
        // Gives null for a broadcast that lacks the extra, so the list stays aligned with
        // received(action).
        return received(action).stream().map(i -> i.getStringExtra(P + "extra." + extra)).collect(Collectors.toList());
    }

    @Test
    public void downloadPutsTheTrackIntoTheCacheAndSavesTheCacheFile() throws Exception {
        List<String> notified = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the download notification's text at each progress broadcast, so the list records
        // what was shown during the download.
        listen(intent -> notified.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getString(Notification.EXTRA_TEXT)), "FileDownloader.broadcast.PROGRESS");
        loadCache("cache");

        download(TRACK);

        String path = controller().getPath(TRACK);
        assertTrue(controller().isCached(TRACK));
        // The file lands in the default cache directory, the one that AudioCacheMap.EMPTY reports.
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio-server/track1.mp3")), Files.readAllBytes(Paths.get(path)));
        // The status changes come as QUEUED, DOWNLOADING, DOWNLOADED, with nothing in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(path), extras("AudioCache.broadcast.DOWNLOADING", "TO_PATH"));
        assertEquals(List.of(path), extras("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        // The small track gives exactly one progress broadcast, and the notification showed the
        // file name at that point.
        assertEquals(List.of(new File(path).getName()), notified);
        // The cache file is saved once after the download, under the name loaded before it.
        assertEquals(List.of("cache"), extras("AudioCache.broadcast.SAVED", "FILENAME"));

        download(TRACK);
        // A second request for a cached URL sends ALREADY_IN_CACHE with the existing path instead
        // of downloading again.
        assertEquals(List.of(path), extras("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
    }

    @Test
    public void downloadFailures() throws Exception {
        // A 200 response with an HTML content type counts as a failed download, as does the 404
        // for an unknown path.
        StubServer.add("/page.mp3", StubServer.respond(200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        download(StubServer.ROOT + "page.mp3");
        download(StubServer.ROOT + "missing.mp3");
        // A FileDownloader start with no URI fails as well. It is the third FileDownloader error,
        // yet it adds no AudioCache.broadcast.ERROR, so that count stays at two.
        app.startService(new Intent(app, FileDownloader.class));
        host.run();
        assertEquals(3, received("FileDownloader.broadcast.ERROR").size());
        List<String> errors = extras("AudioCache.broadcast.ERROR", "FILE");
        assertEquals(2, errors.size());
        // Errors arrive in request order, and each message holds the content type or status code
        // that caused it.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, controller().getCacheItem(StubServer.ROOT + "page.mp3").status);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, downloadFile refuses at once: it returns false, starts no
        // service and adds no cache item.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(controller().downloadFile(TRACK, false, false, null));
        host.run();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(controller().hasItem(TRACK));

        // The offline request started no download, so the one that follows ends the count.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        loadCache("cache");
        // Clearing the list makes the next assertion see only this download's save.
        received.clear();
        download(TRACK);
        assertEquals(List.of("cache"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
    }

    @Test
    public void progressIsReportedEveryTwoMegabytesAtLeastAndAtTheEnd() throws Exception {
        // 5 << 20 is 5 MiB of zeros. With a report at least every 2 MiB and one at the end, that
        // makes three reports, the last at 5,242,880 bytes.
        StubServer.add("/big.mp3", StubServer.respond(200, "audio/mpeg", new byte[5 << 20]));
        download(StubServer.ROOT + "big.mp3");
        List<Long> progress = received("FileDownloader.broadcast.PROGRESS").stream()
                .map(i -> i.getLongExtra(P + "extra.PROGRESS_BYTES", 0)).collect(Collectors.toList());
        assertEquals(3, progress.size());
        assertEquals(5L << 20, (long) progress.get(2));
    }

    /**
     * Starts a download from a server that sends part of the file, then waits until the test lets
     * it go on.
     */
    private CountDownLatch startSlowDownload(String path) throws Exception {
        // The test counts this latch down to let the server send the rest of the body.
        CountDownLatch cancelled = new CountDownLatch(1);
        StubServer.add(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 3 MiB (3 << 20) but first sends only 2.5 MiB (5 << 19). The last 0.5 MiB
            // waits for the latch for at most 10 seconds.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5 << 19]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 19]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", StubServer.ROOT + path.substring(1)));
        // The 2.5 MiB already sent passes the first 2 MiB report, so this returns while the
        // download is blocked mid-body.
        host.runUntil(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());
        return cancelled;
    }

    private Intent cancel(String uri, long timestamp) {
        // A cancel for one URI, stamped with the timestamp that the downloader weighs against the
        // running download.
        return new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesThePartialFile() throws Exception {
        String uri = StubServer.ROOT + "slow.mp3";
        CountDownLatch cancelled = startSlowDownload("/slow.mp3");
        // A second download queues behind the blocked one. runUntil(() -> true) runs just one
        // step, which delivers the start without waiting for quiet.
        app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK));
        host.runUntil(() -> true);
        // A timestamp of 0 cancels the running download of this URI.
        app.startService(cancel(uri, 0));
        host.runUntil(() -> true);
        // Releasing the server lets the blocked read return, so the downloader can act on the
        // cancel.
        cancelled.countDown();
        host.run();

        assertEquals(List.of(uri), extras("FileDownloader.broadcast.CANCELLED", "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, controller().getCacheItem(uri).status);
        // The queued download still runs after the cancel and completes.
        assertEquals(List.of(TRACK), extras("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        // The partly written file of the cancelled download is removed.
        assertFalse(new File(controller().getPath(uri)).exists());
    }

    @Test
    public void cancelIgnoresOlderRequestsAndEmptyUrisButANullUriCancelsAnyDownload() throws Exception {
        String uri = StubServer.ROOT + "slower.mp3";
        CountDownLatch cancelled = startSlowDownload("/slower.mp3");
        // Timestamp 1 counts as older than the running download, and an empty URI matches nothing,
        // so neither sets the downloader's cancelled flag.
        app.startService(cancel(uri, 1));
        app.startService(cancel("", 0));
        host.runUntil(() -> true);
        assertFalse(ReflectionHelpers.<Boolean>getField(host.service(FileDownloader.class), "cancelled"));
        // A cancel with no URI extra at all applies to whatever is downloading.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        host.runUntil(() -> true);
        cancelled.countDown();
        host.run();

        assertEquals(List.of(uri), extras("FileDownloader.broadcast.CANCELLED", "FROM_URI"));
        // The cancelled download ends with CANCELLED only, not also with an error.
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(TRACK);
        String path = controller().getPath(TRACK);

        app.startService(cacheAction("DELETE").putExtra(P + "extra.FROM_URI", TRACK));
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(controller().isCached(TRACK));
        assertEquals(List.of(path), extras("AudioCache.broadcast.DELETED", "TO_PATH"));
        // Deleting a URI the cache doesn't know returns false.
        assertFalse(controller().deleteFile(StubServer.ROOT + "unknown.mp3"));

        download(TRACK);
        // Keeps the map object so it can be checked after the service instance is gone.
        AudioCacheMap map = host.service(AudioCacheService.class).cacheMap;
        controller().deleteFile(TRACK);
        // Stopping right after deleteFile and then draining shows that the delete reaches the map
        // even when the service is destroyed first.
        host.stop();
        host.run();
        assertFalse(map.isCached(TRACK));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() {
        loadCache("cache");
        download(TRACK);
        String path = controller().getPath(TRACK);
        app.startService(cacheAction("SAVE_CACHE").putExtra(P + "extra.FILENAME", "cache"));
        host.run();
        host.stop();
        // Clearing the static map makes the next load read the saved file instead of reusing the
        // map in memory.
        AudioCacheService.putCacheMap("cache", null);

        loadCache("cache");

        assertEquals(List.of("cache"), extras("AudioCache.broadcast.LOADED", "FILENAME"));
        // The service records the name of the file it loaded.
        assertEquals("cache", host.service(AudioCacheService.class).currentFilename);
        assertTrue(controller().isCached(TRACK));
        assertEquals(path, controller().getPath(TRACK));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterTheSave() throws Exception {
        loadCache("cache");
        download(TRACK);
        AudioCacheService.putCacheMap("cache", null);

        // deliver calls onStartCommand directly without running the host, so the saver that the
        // save starts stays pending while the load is asked for.
        host.deliver(cacheAction("SAVE_CACHE").putExtra(P + "extra.FILENAME", "other"));
        host.deliver(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", "cache"));
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver was started; the load waits rather than starting a loader of its own.
        assertNull(shadowOf(app).getNextStartedService());
        // Delivering the saver finishes the save, and run then lets the deferred load go ahead.
        host.deliver(saver);
        host.run();

        assertEquals(List.of("cache"), extras("AudioCacheLoader.broadcast.LOADED", "FILENAME"));
        assertTrue(controller().isCached(TRACK));
    }

    @Test
    public void loaderAndSaverErrors() throws Exception {
        loadCache("missing");
        assertEquals(List.of("missing"), extras("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME"));

        try (OutputStream out = app.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            // A few bytes that can't be read as a cache map.
            out.write(new byte[]{0, 0, 0, 9, 1});
        }
        loadCache("damaged");
        assertEquals(List.of("damaged"), extras("AudioCacheLoader.broadcast.ERROR", "FILENAME"));
        // The missing file and the damaged file each also produce an AudioCache.broadcast.ERROR,
        // two in all.
        assertEquals(2, received("AudioCache.broadcast.ERROR").size());

        // A save for a filename that has no map in the service fails with the saver's ERROR
        // broadcast.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "unregistered"));
        host.run();
        assertEquals(List.of("unregistered"), extras("AudioCacheSaver.broadcast.ERROR", "FILENAME"));
    }

    @Test
    public void mergeFoldsAnOlderCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        // A map built directly and written to the "old" file with AudioCacheSaver.write, holding
        // one cached entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("old-key", "/music/old.mp3");
        old.setCached("old-key", true);
        AudioCacheSaver.write(app, "old", old);
        loadCache("cache");
        download(TRACK);

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        host.run();

        assertTrue(controller().isCached("old-key"));
        assertEquals("/music/old.mp3", controller().getPath("old-key"));
        assertTrue(controller().isCached(TRACK));
        // The merge changes the map in place: the service's map is the same object that is stored
        // for "cache".
        assertSame(host.service(AudioCacheService.class).cacheMap, AudioCacheService.getCacheMap("cache"));
        assertFalse(app.getFileStreamPath("old").exists());
        // After deletion the file is marked as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old"));
        // The LOADED broadcast names the merged file, not the current one.
        assertEquals(List.of("old"), extras("AudioCache.broadcast.LOADED", "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        loadCache("cache");
        String uri = StubServer.ROOT + "track2.mp3";
        // Starts with no "other" file on disk and no stored map for it.
        app.getFileStreamPath("other").delete();
        AudioCacheService.putCacheMap("other", null);
        // Starts FileDownloader directly, with a target directory and another cache filename, so
        // AudioCacheService does not queue it.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other"));
        host.run();

        AudioCacheMap other = new AudioCacheMap(null);
        // Reading the file back from disk shows the entry was written there.
        AudioCacheLoader.read(app, "other", other);
        assertTrue(other.isCached(uri));
        // The file is named after the URL's last path segment and placed in the given directory.
        assertEquals(new File(app.getCacheDir(), "track2.mp3").getPath(), other.getPath(uri));
        assertEquals(List.of(uri), extras("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        // The current "cache" map gets no entry for this download.
        assertFalse(controller().hasItem(uri));
    }

    @Test
    public void boundClientDownloadsAndQueriesThroughTheBinder() {
        AudioCacheController[] bound = new AudioCacheController[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is the ServiceBinder that AppHost registered, so getService gives the
                // very instance the host runs.
                bound[0] = (AudioCacheController) ((ServiceBinder<?>) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();

        // Returns true while the network is up and the track isn't cached, then the download runs
        // on the next drain.
        assertTrue(bound[0].downloadFile(TRACK, false, false, null));
        host.run();

        assertTrue(bound[0].isCached(TRACK));
        assertNotEquals("", bound[0].getPath(TRACK));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, bound[0].getCacheItem(TRACK).status);
    }

    @Test
    public void mapMergeLetsTheOtherWinAndSetPathDeletesTheReplacedFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // The listener records each removal as key, old path and whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> removed.add(key + " " + path + " " + deleted));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("a", first.getPath());
        map.setPath("b", "/b-mine");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("b", "/b-other");
        other.setPath("c", "/c-other");
        // On a conflict the other map's path wins, keys found only in the other map are added, and
        // an unknown key gives an item with READY status rather than null.
        map.merge(other);
        assertEquals("/b-other", map.getPath("b"));
        assertEquals("/c-other", map.getPath("c"));
        assertEquals(CacheItem.CacheStatus.READY, map.getItem("unknown").status);

        // Setting the same path again is no replacement. Only the change to /a-new removes the old
        // file, and only once.
        map.setPath("a", first.getPath());
        map.setPath("a", "/a-new");
        // Draining the host first ensures that work started by setPath has finished before the
        // check.
        host.run();
        assertFalse(first.exists());
        assertEquals(List.of("a " + first.getPath() + " true"), removed);
    }
}
