/*
 * Robolectric tests that drive the Audio439102_PlaylistManager service with action intents (SAVE,
 * EXPAND, CANCEL and load). They check the local broadcasts it sends, the current playlist it
 * leaves behind, the playlist it hands to AudioService and the status it stores. setUp registers
 * one receiver for every broadcast, so a test can compare the ordered action names with their
 * STATUS extras. start passes an intent to startService and then lets AppHost run the pending
 * work, so each action finishes before the next begins. The current playlist is static state, and
 * setUp resets it for each test.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named by this prefix plus "action." or "broadcast." and a name;
     * extras are named by EXTRA plus a name.
     */
    private static final String PREFIX = Audio439102_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents collect in delivery order across all start calls of one test.
     */
    private final List<Intent> received = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        // The default category is added so that broadcasts carrying it still match, because an
        // intent is delivered only if the filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Every test begins with "first" as the current playlist and with AudioService.playlist
        // cleared, so any later assertSame shows that the manager set it.
        Audio439102_PlaylistManager.setCurrentPlaylist(newPlaylist("first"));
        AudioService.playlist = null;
    }

    /**
     * Builds a one-track playlist whose name and artwork derive from the id, e.g. "Name of first".
     */
    private static Playlist newPlaylist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name of " + id);
        expander.artwork = "artwork of " + id;
        return expander.addTracks(new String[]{"http://a/1.mp3"}, new String[]{"One"}, new String[]{"First"}, new String[]{"audio"}).build();
    }

    /**
     * An explicit intent, so startService reaches the manager whatever the action string is.
     */
    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio439102_PlaylistManager.class);
    }

    /**
     * Expanding reads four parallel string-array resources: files, titles, descriptions and track
     * types.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.run();
    }

    /**
     * Strips the prefix and appends any STATUS, e.g. "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private List<String> broadcasts() {
        return received.stream().map(i -> i.getAction().substring(PREFIX.length())
                + (i.hasExtra(EXTRA + "STATUS") ? " " + i.getStringExtra(EXTRA + "STATUS") : "")).collect(Collectors.toList());
    }

    private static List<String> titles(Playlist playlist) {
        return playlist.tracks.stream().map(t -> t.title).collect(Collectors.toList());
    }

    private PlaylistStatus status() {
        return Audio439102_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadReadsASavedPlaylist() {
        // Saves "first" to the file "saved" and clears the current playlist, so the load must
        // rebuild it from the file alone.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        Audio439102_PlaylistManager.setCurrentPlaylist(null);

        start(Audio439102_PlaylistManager.createLoadIntent(app, "saved"));

        assertEquals(List.of("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), broadcasts());
        assertEquals("first", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio439102_PlaylistManager.getCurrentPlaylist();
        assertEquals("artwork of first", loaded.artwork);
        assertEquals(List.of("One"), titles(loaded));
        assertEquals("http://a/1.mp3", loaded.tracks.get(0).file);
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailures() throws Exception {
        start(Audio439102_PlaylistManager.createLoadIntent(app, "missing"));
        // Six bytes the manager cannot read as a playlist, which it reports as ERROR_LOADING
        // rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            out.write(new byte[]{0, 0, 0, 1, 0, 0});
        }
        start(Audio439102_PlaylistManager.createLoadIntent(app, "damaged"));
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Waiting 50 ms makes the saved file older than the 5 ms max age given to the next load,
        // which is therefore refused as STALE.
        Thread.sleep(50);
        start(Audio439102_PlaylistManager.createLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));

        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING",
                "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // None of the failed loads replaced the current playlist.
        assertEquals("first", Audio439102_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheResourcesAndSavesIt() {
        start(expand().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = Audio439102_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Expanding keeps the current playlist's id, name and artwork and replaces only its
        // tracks, so the one track "One" is gone.
        assertEquals("first", expanded.id);
        assertEquals("Name of first", expanded.name);
        assertEquals("artwork of first", expanded.artwork);
        assertEquals(List.of("Track One", "Track Two", "Track Three", "Live Stream"), titles(expanded));
        AudioItem stream = expanded.tracks.get(3);
        assertEquals(List.of("http://localhost:8080/stream.m3u", "A live audio stream", "stream"),
                List.of(stream.file, stream.description, stream.trackType));

        // Reloading the file written by SAVE_AFTER_EXPANDING gives back the expanded tracks.
        Audio439102_PlaylistManager.setCurrentPlaylist(null);
        start(Audio439102_PlaylistManager.createLoadIntent(app, "expanded"));
        assertEquals(titles(expanded), titles(Audio439102_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndSaveAFilename() {
        // An empty filename fails the save; after the playlist is cleared, both expand and save
        // fail, each with an ERROR broadcast naming the action.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        Audio439102_PlaylistManager.setCurrentPlaylist(null);
        start(expand());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));

        assertEquals(List.of("broadcast.ERROR ERROR_SAVING", "broadcast.ERROR ERROR_EXPANDING", "broadcast.ERROR ERROR_SAVING"), broadcasts());
    }

    /**
     * The cancel reaches the service while the worker has the request in hand.
     */
    private void cancelDuring(Intent request) throws Exception {
        Looper worker = AppHost.worker(host.service(Audio439102_PlaylistManager.class));
        // Pausing the worker looper holds the request unhandled until CANCEL is delivered; unPause
        // and idle then run the queued work, and host.run finishes the rest.
        shadowOf(worker).pause();
        host.deliver(request);
        host.deliver(action("CANCEL"));
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        host.run();
    }

    @Test
    public void cancelKeepsTheCurrentPlaylist() throws Exception {
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        Playlist current = newPlaylist("current");
        Audio439102_PlaylistManager.setCurrentPlaylist(current);

        // Each cancelled action sends only ERROR with a CANCELLED status, never PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED.
        cancelDuring(Audio439102_PlaylistManager.createLoadIntent(app, "saved"));
        cancelDuring(expand());

        assertEquals(List.of("broadcast.PLAYLIST_SAVED", "broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), broadcasts());
        assertSame(current, Audio439102_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusIsReadFromWhatTheLastActionStored() {
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audio439102_PlaylistManager.isSavingOrExpanding(app));

        // What an action that was stopped halfway leaves behind
        String[] interrupted = {"LOADING", "EXPANDING", "SAVING"};
        // Rows follow the interrupted statuses, and columns are isExpanding, isLoadingOrExpanding
        // and isSavingOrExpanding; e.g. LOADING answers true only for isLoadingOrExpanding.
        boolean[][] answers = {{false, true, false}, {true, true, true}, {false, false, true}};
        for (int i = 0; i < interrupted.length; i++) {
            // Writing STATUS straight into the manager's preferences, with commit so it lands
            // before the read, mimics a process that stopped mid-action.
            app.getSharedPreferences("com.cysator.murottal.ibu.hamil.mp3.offline.Audio439102.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", interrupted[i]).commit();
            assertEquals(interrupted[i], status().name());
            assertEquals(answers[i][0], Audio439102_PlaylistManager.isExpanding(app));
            assertEquals(answers[i][1], Audio439102_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(answers[i][2], Audio439102_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
