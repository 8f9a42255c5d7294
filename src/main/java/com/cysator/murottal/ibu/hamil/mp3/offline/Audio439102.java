/*
 * Shows one playlist and lets the user inspect and cache its tracks. onCreate registers a local
 * receiver for the playlist manager's broadcasts, asks the manager to load the saved playlist
 * file, starts the audio cache service with its index file name and binds to it. A NOT_LOADED
 * broadcast makes the activity build the playlist header from string resources and send an EXPAND
 * request that saves the result, while LOADED and EXPANDED broadcasts render the current playlist.
 * Taps and long presses go through cacheController, which stays null until the service connection
 * comes up, so both handlers cope without it.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The playlist screen: the playlist's artwork above its tracks. Tapping a track shows its info;
 * a long press downloads an audio track into the cache, or deletes it from there.
 */
public class Audio439102 extends Activity {
    /**
     * The private files that hold the playlist and the audio cache index.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Passed to the cache service as its FILENAME extra, so the service knows which private index
     * file to load.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache";

    /**
     * Texts of the track info dialog: clearTrackInfo resets them to empty, and
     * updateTrackInfoViews copies them into trackInfoView.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True from when the info dialog is shown until it is dismissed, through the dismiss listener
     * set in onCreateDialog.
     */
    boolean showingTrackInfo;
    /**
     * The last response of a stream lookup that was no playlist or an HTTP error.
     */
    String lastBadHtml;

    /**
     * Inflated once and reused as the content of dialog 2, so each showing only rewrites its texts
     * and row visibility.
     */
    private View trackInfoView;
    private AspectRatioImageView artworkView;
    private DetachingRecyclerView trackList;
    /**
     * Null until the bind completes; until then a tap on a track that is not a stream falls to the
     * plain dialog task and a long press does nothing.
     */
    private AudioCacheController cacheController;

    /**
     * A playlist that is not saved yet is expanded from the resources and then saved; a loaded or
     * expanded one is shown.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio439102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio439102_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service implements AudioCacheController, or
            // these casts throw ClassCastException.
            cacheController = (AudioCacheController) ((ServiceBinder<?>) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        artworkView = findViewById(R.id.artwork);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

        // The receiver is registered before the load is started, so the manager's answer cannot
        // arrive while nobody listens.
        IntentFilter filter = new IntentFilter(Audio439102_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio439102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio439102_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audio439102_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        Intent cacheIntent = new Intent("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.LOAD_CACHE", null, this, AudioCacheService.class);
        cacheIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", AUDIO_CACHE_FILENAME);
        startService(cacheIntent);
        // Binding as well as starting gives the activity a direct AudioCacheController; the start
        // above carries the LOAD_CACHE action and the index file name.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // A playlist with the resource id, name and artwork but no tracks becomes current at once;
        // the track arrays go to the manager in the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_name));
        expander.artwork = getString(R.string.playlist_artwork);
        Audio439102_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Audio439102_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio439102_PlaylistManager.class);
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager is told to save the expanded playlist to PLAYLIST_FILENAME, the same file
        // the load request in onCreate reads.
        intent.putExtra(Audio439102_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Glide fills artworkView asynchronously; each broadcast installs a new adapter over the
        // playlist's own track list.
        Glide.with(this).load(playlist.artwork).into(artworkView);
        trackList.setAdapter(new TrackAdapter(playlist.tracks));
    }

    /**
     * A row's tap: the progress dialog shows while the track's info is gathered.
     */
    private void onTrackClicked(AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog; for a stream, showTrackInfo removes it
        // once the lookup answers.
        showDialog(3);

        // The stream lookup runs on the shared AsyncTask pool; a null return sends
        // ShowTrackErrorTask to the main thread, otherwise the answer comes through
        // ItemCallbackListener.
        if ("stream".equals(item.trackType)) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                if (TrackLookup.lookup(item.file, new ItemCallbackListener(this, item)) == null) {
                    runOnUiThread(new ShowTrackErrorTask(this));
                }
            });
        } else if (cacheController != null && cacheController.isCached(item.file)) {
            // A cached track has a local file, so TrackInfo.Loader reads its info from the cached
            // path.
            new TrackInfo.Loader(new TrackInfoLoadCallback(this, item)).execute(cacheController.getPath(item.file));
        } else {
            // Posting to the list's queue runs the dialog task on the main thread after this call
            // returns.
            trackList.post(new ShowTrackDialogTask(this, item));
        }
    }

    /**
     * A row's long press: a cached track is deleted, an audio track that is not is downloaded.
     */
    private void onTrackLongClicked(AudioItem item) {
        if (cacheController == null) {
            return;
        }
        // Being cached decides first: a cached track is deleted whatever its type, and a stream
        // that is not cached is left alone.
        if (cacheController.isCached(item.file)) {
            cacheController.deleteFile(item.file);
        } else if ("audio".equals(item.trackType)) {
            cacheController.downloadFile(item.file, false, false, null);
        }
    }

    /**
     * Shows a stream's info with the first entry of its playlist. Called off the main thread.
     */
    void showTrackInfo(AudioItem item, PlaylistResult result) {
        runOnUiThread(() -> {
            // Only the first entry is read, so the lookup's result must hold at least one.
            PlaylistResult.Entry entry = result.entries.get(0);

            removeDialog(3);
            clearTrackInfo();
            trackInfoTitle = item.title;
            // The shoutcast row gets the entry's title, or its URL when the title is empty;
            // artist, album and year stay empty, so prepareTrackDialog hides their rows.
            trackInfoShoutcast = TextUtils.isEmpty(entry.title) ? entry.url : entry.title;
            trackInfoDescription = item.description;
            updateTrackInfoViews();
            showingTrackInfo = true;
            // Visibility is set before showDialog, because dialog 2 is created once and reuses the
            // same view.
            prepareTrackDialog();
            showDialog(2);
        });
    }

    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Views are not bound to the fields, so this must run after each change to them.
     */
    void updateTrackInfoViews() {
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackInfoTitle);
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(trackInfoArtist);
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(trackInfoAlbum);
        ((TextView) trackInfoView.findViewById(R.id.track_year)).setText(trackInfoYear);
        ((TextView) trackInfoView.findViewById(R.id.track_shoutcast)).setText(trackInfoShoutcast);
        ((TextView) trackInfoView.findViewById(R.id.track_description)).setText(trackInfoDescription);
    }

    /**
     * Shows only the artist, album, year and shoutcast rows that have a value.
     */
    void prepareTrackDialog() {
        // Title and description are not checked here; their rows keep whatever visibility they
        // already had.
        showRowIfSet(R.id.track_artist, trackInfoArtist);
        showRowIfSet(R.id.track_album, trackInfoAlbum);
        showRowIfSet(R.id.track_year, trackInfoYear);
        showRowIfSet(R.id.track_shoutcast, trackInfoShoutcast);
    }

    private void showRowIfSet(int rowId, String value) {
        trackInfoView.findViewById(rowId).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /**
     * 2 is the track info, 3 the progress while it is gathered.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once per id and cached until removeDialog, so later
        // showDialog(2) calls reuse this one with fresh texts.
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        // showTrackInfo removes rather than dismisses this dialog, so a new one is created for
        // each tap.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is the platform's single-text layout, so itemView is itself the TextView
            // that onBindViewHolder casts; the empty subclass exists because ViewHolder is
            // abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are replaced on every bind so that a recycled row acts on the item it
            // now shows.
            holder.itemView.setOnClickListener(v -> onTrackClicked(item));
            holder.itemView.setOnLongClickListener(v -> {
                onTrackLongClicked(item);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
