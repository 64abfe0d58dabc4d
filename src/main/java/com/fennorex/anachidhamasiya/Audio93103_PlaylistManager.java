package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists in a background thread while sending status updates as events.
 */
public class Audio93103_PlaylistManager extends IntentService {

    /**
     * Shared by all callers and replaced only by a successful LOAD or EXPAND, both on the worker
     * thread.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio93103_PlaylistManager() {
        super("Audio93103_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the playlist manager status.
     * @param context the Context.
     * @return the playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value persisted by setStatus, so it works without a running service. A missing
        // key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name is not a
        // PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determines if the playlist is currently expanding.
     * @return a value indicating whether the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is currently loading or expanding.
     * @return a value indicating whether the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is currently saving or expanding.
     * @return a value indicating whether the playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the playlist.
     * @param filename the name of the playlist file.
     * @param maxAgeMilliSecs the maximum age of the cached file, in milliseconds. Pass zero to indicate that cached files do not expire.
     * @return the loaded playlist, null if playlist not found.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        try {
            long currentTime = System.currentTimeMillis();

            // Open file
            playlistLoader.open(this, filename);
            // A cancelled or failed open returns null with CANCELLED_LOADING or ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Calculate the age of the cached file
            long age = currentTime - playlistLoader.lastModified;

            // Determine whether file is current or not
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Load the playlist
                loadedPlaylist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException, so it must be caught first to give
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Saves the given playlist.
     * @param playlist the playlist.
     * @param filename the playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input reports ERROR_SAVING without writing. The broadcast filename may be
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            // Save the playlist
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Playlist saved
            Intent intent = new Intent();
            // The saved broadcast carries the filename so receivers can match it to their request.
            intent.setAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist manager.
     * @param status the playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // the stored status is current before any following broadcast.
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error event.
     * @param filename the playlist filename.
     * @param playlistId the ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status, so callers must call setStatus first. A null filename or ID is
        // left out of the extras.
        Intent intent = new Intent();
        intent.setAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader's state is left alone while status is SAVING, so destroying the service does
        // not mark a save as cancelled.
        if ((status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, in arrival order.
        if (intent == null) return;

        String action = intent.getAction();
        if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");
            // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            long maxAgeMilliSecs = intent.getLongExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            // Load playlist
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a playlist read before a CANCEL
                // arrived is dropped.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent event = new Intent();
                        event.setAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        event.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        event.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(event);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells these apart.
                    Intent event = new Intent();
                    event.setAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS", status.name());
                    event.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(event);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                Playlist generatedPlaylist = null;

                // Determine resource IDs specifying content of playlist to expand
                int filesResource = intent.getIntExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResource = intent.getIntExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResource = intent.getIntExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResource = intent.getIntExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpand = false;
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpand = intent.getBooleanExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Get app resources
                    Resources rs = getResources();

                    // Expand fetched playlist
                    if (rs != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // Get the content of each resource ID
                            String[] files = rs.getStringArray(filesResource);
                            String[] titles = rs.getStringArray(titlesResource);
                            String[] descriptions = rs.getStringArray(descriptionsResource);
                            String[] trackTypes = rs.getStringArray(trackTypesResource);

                            // Generate playlist using contents of resource IDs
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The generated playlist keeps the source's ID and title and copies
                            // its expand policy, shuffle and repeat modes and owner.
                            expander.expandPolicy = playlist.expandPolicy;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;
                            generatedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (generatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (generatedPlaylist != null) {
                        // Playlist expanded
                        Intent event = new Intent();
                        event.setAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        event.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers read the
                        // expanded list.
                        currentPlaylist = generatedPlaylist;
                        event.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID", generatedPlaylist.id);
                        sendBroadcast(event);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(generatedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds. A null playlist reports ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the running job finishes.
            if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any running loader or expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
