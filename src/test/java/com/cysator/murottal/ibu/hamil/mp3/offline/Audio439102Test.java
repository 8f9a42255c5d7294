/*
 * Exercises the Audio439102 activity against StubServer. Each test starts from an empty cache map,
 * launches the activity through AppHost and waits until the artwork is drawn. It then drives the
 * track list with taps and long presses, running the host after each so that dialogs, downloads
 * and lookups finish. Assertions read the visible rows, the latest dialog or toast, the playlist
 * status and the cache service that AppHost runs.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio439102Test {
    /**
     * Stub-server URL of the first track, also the key of its cache entry.
     */
    private static final String TRACK_ONE = StubServer.ROOT + "track1.mp3";

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Audio439102 activity;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        // putCacheMap is static, so the entry for the activity's cache file is reset before each
        // test builds a new host.
        AudioCacheService.putCacheMap(Audio439102.AUDIO_CACHE_FILENAME, null);
        // AudioCacheService is bindable here, so the activity's bind reaches the same instance the
        // tests query through host.service.
        host = new AppHost(AudioCacheService.class);
        relaunch();
    }

    private void relaunch() throws Exception {
        if (controller != null) {
            // The old activity goes through pause, stop and destroy before the new launch.
            controller.pause().stop().destroy();
        }
        controller = host.launch();
        activity = (Audio439102) controller.get();
        ImageView artwork = activity.findViewById(R.id.artwork);
        // The wait ends only when the artwork has a drawable, so no test starts while the image is
        // still loading.
        host.runUntil(() -> artwork.getDrawable() != null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.tracks);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            // Each laid-out row is a TextView whose text is the track title; rows that aren't
            // children of the list aren't counted.
            titles.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        // Running the host lets the click's dialog, lookup or service work finish before the
        // caller asserts.
        host.run();
    }

    private void longPress(int row) {
        list().getChildAt(row).performLongClick();
        host.run();
    }

    private List<String> shownInfo() {
        // Checks that the latest dialog is showing and dismisses it, then lists the visible info
        // rows in a fixed order: title, artist, album, year, shoutcast, description.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_year, R.id.track_shoutcast, R.id.track_description}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(view.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void launchShowsTheArtworkAboveTheTracksAndLoadsTheSavedPlaylistNextTime() throws Exception {
        ImageView artwork = activity.findViewById(R.id.artwork);
        assertTrue(artwork.getDrawable() instanceof GlideBitmapDrawable);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(activity), "decodeFormat"));
        assertTrue(artwork.getHeight() > 0);
        assertEquals(List.of("Track One", "Track Two", "Track Three", "Live Stream"), titles());
        // The first launch fetches the playlist and saves it. Clearing the current playlist makes
        // the relaunch read the saved copy, which reports FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio439102_PlaylistManager.readStatus(activity));

        Audio439102_PlaylistManager.setCurrentPlaylist(null);
        relaunch();
        assertEquals(PlaylistStatus.FRESH, Audio439102_PlaylistManager.readStatus(activity));
        assertEquals(List.of("Track One", "Track Two", "Track Three", "Live Stream"), titles());
    }

    @Test
    public void tapShowsTheTrackInfoRowsThatHaveAValue() {
        // No run follows the click, so the progress dialog can be seen showing before the track
        // info loads.
        list().getChildAt(1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();
        assertFalse(progress.isShowing());
        // Rows with no value stay hidden, so only the title and description show.
        assertEquals(List.of("Track Two", "The second track"), shownInfo());

        longPress(0);
        // The long press downloads track one first, since the retriever stub is keyed by the
        // cached file's path.
        DataSource file = DataSource.toDataSource(host.service(AudioCacheService.class).getPath(TRACK_ONE));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        tap(0);
        // Artist and year come from the file's tags. The album row stays hidden because no album
        // tag was added.
        assertEquals(List.of("Track One", "Reciter", "2026", "The first track"), shownInfo());

        tap(3);
        // The middle value comes from the stream's playlist, fetched from the stub server on the
        // tap.
        assertEquals(List.of("Live Stream", "Stand-in Live Recitation", "A live audio stream"), shownInfo());
    }

    @Test
    public void failedStreamLookupClosesTheProgressAndShowsAToast() throws Exception {
        String page = "<html><body>Moved</body></html>";
        // Serves an HTML page in place of the stream playlist for this test only. The finally
        // block restores the stub file so later tests get the real M3U.
        StubServer.add("/stream.m3u", StubServer.respond(200, "text/html", page.getBytes()));
        try {
            tap(3);
        } finally {
            StubServer.add("/stream.m3u", StubServer.respond(200, "audio/x-mpegurl", Files.readAllBytes(Paths.get("stubs/audio-server/stream.m3u"))));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The page that parsed to no entries is kept on the activity.
        assertEquals(page, activity.lastBadHtml);
    }

    @Test
    public void streamPlaylistsAreReadAsPlsOrM3u() {
        // File2 comes first in the text, but entries are ordered by number. File1 has no Title1,
        // so its title is null, and NumberOfEntries is ignored.
        PlaylistResult pls = TrackLookup.parse("[playlist]\nFile2=http://b\nTitle2=B\nFile1=http://a\nNumberOfEntries=2\n");
        assertEquals("http://a", pls.entries.get(0).url);
        assertNull(pls.entries.get(0).title);
        assertEquals("B", pls.entries.get(1).title);
        // The #EXTINF title goes only to the URL right after it; the second URL has none.
        PlaylistResult m3u = TrackLookup.parse("#EXTM3U\n#EXTINF:-1,A\nhttp://a\nhttp://b\n");
        assertEquals("A", m3u.entries.get(0).title);
        assertEquals("http://b", m3u.entries.get(1).url);
        // The link sits inside markup, so no line is a bare network URL and nothing is parsed.
        assertTrue(TrackLookup.parse("<html>\n<a href=\"http://a\">a</a>\n</html>").entries.isEmpty());
    }

    @Test
    public void longPressDownloadsAnAudioTrackAndDeletesACachedOne() {
        AudioCacheController cache = host.service(AudioCacheService.class);
        longPress(0);
        String path = cache.getPath(TRACK_ONE);
        assertTrue(cache.isCached(TRACK_ONE));
        assertTrue(new File(path).exists());

        // A second long press on a cached track deletes both the cache entry and the file.
        longPress(0);
        assertFalse(cache.isCached(TRACK_ONE));
        assertFalse(new File(path).exists());

        longPress(3);
        // Long-pressing the stream row downloads nothing, so the cache has no item for its
        // playlist URL.
        assertFalse(cache.hasItem(StubServer.ROOT + "stream.m3u"));
    }

    @Test
    public void detachingRecyclerViewShowsNothingAfterReattachingUntilAnAdapterIsSet() {
        RecyclerView list = list();
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        // Running the host first lets any work posted on reattach finish before the checks.
        host.run();
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
