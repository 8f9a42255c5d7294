/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from an app-private file, expanding the current playlist with tracks from string-array
 * resources, and saving a playlist back to a file. onHandleIntent dispatches on the intent action.
 * Each task records its progress in the volatile status field and in shared preferences under
 * STATUS, so other components can query it through the static readStatus helpers. Outcomes go out
 * as local broadcasts carrying the filename, playlist id or status. The current playlist is held
 * in a static field, set after a successful load or expansion, while a cancel intent is handled in
 * onStartCommand on the main thread so it can reach a task already running on the worker.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio439102_PlaylistManager extends IntentService {

    /**
     * Static and shared by all callers; written by a successful load, a successful expansion and
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Serves both loading and saving; onStartCommand and onDestroy write its state from the main
     * thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loadingPlaylist;
    private volatile Playlist.PlaylistExpander expandingPlaylist;
    /**
     * Set only by a cancel intent and never cleared here, so every later load or expand handled by
     * this service instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast depends on it, so tasks can run only after onCreate.
     */
    private LocalBroadcastManager localBroadcaster;

    /***** Intent actions, broadcasts and extras *****/

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Only ACTION_LOAD has an intent builder here; the expand and save actions are private, so
     * only this class can name them.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix().
     */
    private static final String EXTRA_STATUS = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.cysator.murottal.ibu.hamil.mp3.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public Audio439102_PlaylistManager() {
        super("Audio439102_PlaylistManager");
    }

    /***** Start convenience methods for preparing intents *****/

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio439102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // a max age of 0 disables the age check
        return intent;
    }

    /***** Start the actual tasks *****/

    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        // Local result that shadows the static field; the caller decides whether to publish it.
        Playlist currentPlaylist = null;
        // Stored in the field before loading so that a cancel intent or onDestroy can mark it
        // cancelled mid-load.
        this.loadingPlaylist = new Playlist.PlaylistLoader();

        if(this.loadingPlaylist != null) {

            try {

                // The time is taken before the load, and age is measured against the loader's
                // timestamp. Example: with maxAgeMs 86400000 and a file stamped two hours earlier,
                // ageMs is 7200000, so the playlist is FRESH; a timestamp in the future gives a
                // negative age and counts as STALE.
                long currentTime = System.currentTimeMillis();

                this.loadingPlaylist.load(this, filename);

                // A cancelled or failed load returns null without changing status, so the status
                // stays LOADING and the caller checks for cancellation next.
                if(this.loadingPlaylist.isCancelled() || this.loadingPlaylist.state == Playlist.PlaylistLoader.LoadState.FAILED) {

                    currentPlaylist = null;

                } else {

                    long ageMs = currentTime - this.loadingPlaylist.timestamp;

                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {

                        this.setStatus(PlaylistStatus.STALE);
                        currentPlaylist = null;

                    } else {

                        // AudioService is told about the new playlist before the caller stores it
                        // in the static field and broadcasts.
                        currentPlaylist = new Playlist(this.loadingPlaylist, this);
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(currentPlaylist);
                    }
                }

            } catch (FileNotFoundException e) {

                currentPlaylist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                currentPlaylist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return currentPlaylist;
    }

    /***** Start static functions *****/

    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences("com.cysator.murottal.ibu.hamil.mp3.offline.Audio439102.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Shared prefix for actions and broadcasts; it is public so receivers can build matching
     * filters.
     */
    public static String getActionPrefix() {
        return "com.cysator.murottal.ibu.hamil.mp3.offline.Audio439102.PlaylistManager.";
    }

    /**
     * Set the active/current playlist
     * @param playlist the playlist to set as active/current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the static playlist that a later expand or save works on.
        Audio439102_PlaylistManager.currentPlaylist = playlist;
    }

    /***** Start instance functions *****/

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no file
        // opened.
        if(playlist == null || filename == null || "".equals(filename)) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // The loader performs the writing and replaces the field, so a cancel intent or onDestroy
        // sees the save in progress.
        this.loadingPlaylist = new Playlist.PlaylistLoader(playlist);

        try {

            this.loadingPlaylist.state = Playlist.PlaylistLoader.LoadState.SAVING;

            DataOutputStream stream = null;

            try {

                // openFileOutput in MODE_PRIVATE overwrites any existing app-private file with
                // this name.
                stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));

                this.loadingPlaylist.write(stream);
                this.loadingPlaylist.state = Playlist.PlaylistLoader.LoadState.DONE;

            } catch (IOException e) {

                // The loader is marked FAILED, and the exception is rethrown to the outer catch,
                // which sets ERROR_SAVING and broadcasts the error.
                this.loadingPlaylist.state = Playlist.PlaylistLoader.LoadState.FAILED;
                throw e;

            } finally {

                // The inner finally still closes the stream if flush throws, and an IOException
                // from flush or close also reaches the outer catch.
                if (stream != null)
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
            }

            // SAVED is set only after the stream was written, flushed and closed without an
            // exception.
            this.setStatus(PlaylistStatus.SAVED);

            Intent explicitIntent = new Intent();
            explicitIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

            explicitIntent.putExtra(EXTRA_FILENAME, filename);

            this.localBroadcaster.sendBroadcast(explicitIntent);

        } catch (IOException e) {

            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        }
    }

    /**
     * Convenience method for setting a {@link PlaylistStatus}
     * @param status the status to be set
     */
    private void setStatus(PlaylistStatus status) {

        // The in-memory field is updated first, then persisted with commit, which writes
        // synchronously, so readStatus sees the new value once this returns.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.cysator.murottal.ibu.hamil.mp3.offline.Audio439102.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers set the status before calling this; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent explicitIntent = new Intent();
        explicitIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

        explicitIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            explicitIntent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            explicitIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.localBroadcaster.sendBroadcast(explicitIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check, from a given {@link android.content.Context} whether the stored {@link PlaylistStatus}
     * is {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper the {@link android.content.Context} to check the status of the {@link Audio439102_PlaylistManager} for
     * @return true if the stored status is {@link PlaylistStatus#EXPANDING}, <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check, from a given {@link android.content.Context} whether the stored {@link PlaylistStatus}
     * is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper the {@link android.content.Context} to check the status of the {@link Audio439102_PlaylistManager} for
     * @return true if the stored status is loading or expanding, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so any component holding a ContextWrapper can ask this without a
     * reference to the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /***** Start override functions *****/

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here, before any intent reaches onHandleIntent.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running load is marked CANCELLED unless a save is in progress; during a save the
        // loader's state is left alone.
        if(this.status != PlaylistStatus.SAVING && this.loadingPlaylist != null) {

            if(this.loadingPlaylist.state == Playlist.PlaylistLoader.LoadState.LOADING || this.loadingPlaylist.state == Playlist.PlaylistLoader.LoadState.SAVING)
                this.loadingPlaylist.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(this.expandingPlaylist != null) {

            // Only an expander that has not finished (NEW or RUNNING) is cancelled.
            if(this.expandingPlaylist.state == Playlist.PlaylistExpander.ExpandState.NEW || this.expandingPlaylist.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {

                this.expandingPlaylist.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on its worker thread with one queued intent at a time, so the
        // actions never overlap.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the extras are read, so status queries see it even
                // when the filename turns out to be missing.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent sends 0, which turns the
                // check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                Playlist currentPlaylist = null;

                if(filename != null && !"".equals(filename)) {

                    currentPlaylist = this.loadPlaylist(filename, maxAgeMs);

                    // Any of the three cancellation signals, including a cancelled expander left
                    // over from an earlier expand, reports CANCELLED_LOADING and skips both load
                    // broadcasts.
                    if(this.cancelled || (this.loadingPlaylist != null && this.loadingPlaylist.isCancelled())
                        || (this.expandingPlaylist != null && this.expandingPlaylist.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (currentPlaylist != null) {
                        Intent explicitIntent = new Intent();
                        explicitIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio439102_PlaylistManager.currentPlaylist = currentPlaylist;

                        explicitIntent.putExtra(EXTRA_FILENAME, filename);
                        explicitIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                        this.localBroadcaster.sendBroadcast(explicitIntent);
                    } else {

                        Intent explicitIntent = new Intent();
                        explicitIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status sent is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING when the loader failed without setting
                        // one.
                        explicitIntent.putExtra(EXTRA_STATUS, this.status.name());
                        explicitIntent.putExtra(EXTRA_FILENAME, filename);

                        this.localBroadcaster.sendBroadcast(explicitIntent);
                    }

                } else {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // try to expand static playlist
                // if done, set currentPlaylist

                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
                // one it ends as ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();

                if(currentPlaylist == null) {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = currentPlaylist.id;

                // All four ids must name string-array resources for getStringArray below; the
                // default 0 names no resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes the empty-string test, so with the save flag set
                // savePlaylist later reports ERROR_SAVING.
                boolean shouldSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before this point stops the expansion before any resources are
                // read.
                if(this.cancelled) {

                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;

                } else if(currentPlaylist != null) {

                    Resources r = this.getResources();

                    if(r != null) {

                        // The expander keeps the current playlist's id and name and copies its
                        // source, category, description and artwork, so only the track list
                        // differs.
                        this.expandingPlaylist = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (this.expandingPlaylist != null) {

                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            this.expandingPlaylist.source = currentPlaylist.source;
                            this.expandingPlaylist.category = currentPlaylist.category;
                            this.expandingPlaylist.description = currentPlaylist.description;
                            this.expandingPlaylist.artwork = currentPlaylist.artwork;

                            expandedPlaylist = this.expandingPlaylist.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while the tracks are being built wins over a finished
                // result.
                if(this.expandingPlaylist != null && this.expandingPlaylist.isCancelled()) {

                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                    return;
                }

                // The order is status, AudioService, static field, EXPANDED broadcast, then the
                // optional save, so receivers get EXPANDED before any SAVED or save error.
                if(expandedPlaylist != null) {

                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before the static field is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent explicitIntent = new Intent();
                    explicitIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio439102_PlaylistManager.currentPlaylist = expandedPlaylist;

                    explicitIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    this.localBroadcaster.sendBroadcast(explicitIntent);

                    // The save runs synchronously on this worker thread, moving the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (shouldSave)
                        this.savePlaylist(expandedPlaylist, filename);

                } else {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, currentPlaylistId);
                }

            } else if(ACTION_SAVE.equals(action)) {

                // save current playlist

                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static playlist holds when this intent is handled; a null
                // playlist or filename ends as ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(currentPlaylist, filename);

            } else if(ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a load or expansion already
        // running on the worker sees the flags.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if(this.loadingPlaylist != null)
                this.loadingPlaylist.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expandingPlaylist != null)
                this.expandingPlaylist.cancel();

            // stopSelf without a start id stops the service even if other intents are still
            // queued, and onDestroy then cancels any loader or expander still running.
            stopSelf();
        }

        // Every intent, the cancel intent included, is still passed to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
