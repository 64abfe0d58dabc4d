package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service to manage playlist operations: load, expand, save.
// Processes intents requesting playlist operations on the IntentService worker thread.
// Results, errors and cancellation are reported as broadcast messages.
// The status of the latest playlist operation is recorded in preferences for subsequent activity
// queries: Load, Expand and Save all update this status. Saving may follow an Expand operation
// when the caller requests it.

public class Audio93106_PlaylistManager extends IntentService {

    // PlaylistManager broadcast intent;
    public static final String PLAYLIST_MANAGER_BROADCAST = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast";
    // PlaylistManager loop broadcasts
    // Notify load completed
    public static final String PLAYLIST_MANAGER_BROADCAST_LOADED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_LOADED";
    // Notify load not completed
    public static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_NOT_LOADED";
    // Notify expansion completed
    public static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_EXPANDED";
    // Notify save completed
    public static final String PLAYLIST_MANAGER_BROADCAST_SAVED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_SAVED";

    // Notify that a requested operation could not be performed due to an error or cancellation
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST + ".ERROR";
    // PlaylistManager loop requests:
    // action request to load a playlist from a file
    public static final String PLAYLIST_MANAGER_LOAD = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.LOAD";
    // action request to save a playlist to a file
    public static final String PLAYLIST_MANAGER_SAVE = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.SAVE";
    // action request to expand playlist to audio files
    public static final String PLAYLIST_MANAGER_EXPAND = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.EXPAND";
    // action request to cancel current playlist processing operation
    protected static final String PLAYLIST_MANAGER_CANCEL = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.CANCEL";
    // PlaylistManager loop service extra fields
    // status
    public static final String PLAYLIST_MANAGER_STATUS_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS";
    // filename of file to load/save
    public static final String PLAYLIST_MANAGER_FILENAME_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME";
    // playlist id
    public static final String PLAYLIST_MANAGER_PLAYLIST_ID_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID";

    // resource ids for playlist data
    public static final String PLAYLIST_MANAGER_FILES_RES_ID_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_TITLES_RES_ID_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // expand and save operation can complete together; indicate if caller wants to save a playlist
    // after completing an expansion
    public static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // maximum age in milliseconds of a playlist file that may be used
    public static final String PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_STR = "com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // default maximum playlist age: one day
    protected static final long MAX_PLAYLIST_AGE_DEFAULT = 24L * 60 * 60 * 1000;

    // preferences file and key holding the status of the latest operation
    private static final String PREFERENCES = "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // status of the current operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // current playlist file being read or written, to allow cancellation
    private volatile Playlist.PlaylistLoader playlistFile;
    // current playlist expansion, to allow cancellation
    private volatile Playlist.PlaylistExpander expander;
    // latch that allows cancel operations
    private volatile boolean cancelled;

    // most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Static, so the playlist outlives a single service instance. Expand and save both start from
     * this value.
     */
    static Playlist getPlaylist() { return currentPlaylist; }
    static void setPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
    static PlaylistStatus readStatus(ContextWrapper anyContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // use preferences to checking status
        SharedPreferences preferences = anyContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if ( preferences.contains(PREF_STATUS) ) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper anyContext) {
        return readStatus(anyContext) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper anyContext) {
        PlaylistStatus status = readStatus(anyContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper anyContext) {
        PlaylistStatus status = readStatus(anyContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio93106_PlaylistManager() {
        super("Audio93106_PlaylistManager");
    }

    // returns loaded playlist if successful
    // sets status to obtained status
    private Playlist loadPlaylist( String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        // Kept in a volatile field so main-thread cancel requests from onStartCommand and
        // onDestroy can reach the reader running on the worker thread.
        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null ) {
            try {
                // The time is taken before reading, so the file's age does not include the time
                // the read takes.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // in case read was cancelled
                if ( !( playlistFile.isCancelled() || playlistFile.hasFailed() ) ) {
                    long playlistAge = now - playlistFile.lastModified;
                    // A maxPlaylistAge of zero or less turns the age check off. A negative age,
                    // meaning the file's timestamp is later than "now", counts as stale. Example:
                    // with the default 86,400,000 ms, a file modified 25 hours ago has age
                    // 90,000,000 ms, so the status is STALE and null is returned.
                    if ( maxPlaylistAge > 0 && ( playlistAge < 0 || playlistAge > maxPlaylistAge ) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            // SAVING is set before the writer is stored, so onDestroy does not cancel the write. A
            // null playlist, or a null or empty filename, skips to ERROR_SAVING plus an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if ( playlistFile != null ) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send broadcast to advise completion
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_MANAGER_FILENAME_STR, filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy serves broadcastError and onDestroy. commit() writes synchronously,
        // so readStatus sees the new value as soon as this returns.
        status = newStatus;
        // use preferences to checking status
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceWriter = preferences.edit();
            if (preferenceWriter != null) {
                preferenceWriter.putString(PREF_STATUS, newStatus.name());
                preferenceWriter.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // send broadcast to advise of the error
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status field, so callers must call setStatus
        // before broadcastError.
        broadcast.putExtra( PLAYLIST_MANAGER_STATUS_STR, status.name());
        if ( filename != null ) broadcast.putExtra( PLAYLIST_MANAGER_FILENAME_STR, filename);
        if ( playlistId != null ) broadcast.putExtra( PLAYLIST_MANAGER_PLAYLIST_ID_STR, playlistId);
        sendBroadcast(broadcast);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // unless saving, request that a playlist file being processed be cancelled
        if ( status != PlaylistStatus.SAVING ) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isRunning() || expander.isExpanding() ) )  {
            expander.cancel();
        }
        super.onDestroy();

    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = "";
        Playlist playlist = null;
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( PLAYLIST_MANAGER_LOAD.equals(action) ) {
                // LOADING is recorded first, so isLoadingOrExpanding answers true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_STR);
                // default: allowed to use playlist file modified no more than one day ago
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_STR, MAX_PLAYLIST_AGE_DEFAULT);

                if ( filename != null && !"".equals(filename) ) {
                    playlist = loadPlaylist( filename, maxAge );
                    // if not cancelled
                    if ( !cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                // send broadcast to advise completion
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so
                                // receivers calling getPlaylist() get this playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra( PLAYLIST_MANAGER_FILENAME_STR, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached on STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
                            // receivers which one applies.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra( PLAYLIST_MANAGER_STATUS_STR, status.name());
                            broadcast.putExtra( PLAYLIST_MANAGER_FILENAME_STR, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancelled load always ends with CANCELLED_LOADING and an error
                        // broadcast, even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    }
                } else {
                    // A missing or empty filename fails the load before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                }
            } else if (PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // use the playlist that was most recently loaded
                playlist = currentPlaylist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if ( playlist != null ) {
                    expandedPlaylistId = playlist.id;
                    // playlist expansion specific extras
                    int filesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_STR, 0);
                    int titlesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_STR, 0);
                    int descriptionsResourceId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_STR, 0);
                    int trackTypesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_STR, 0);
                    filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_STR);
                    // An empty filename turns off saving after expansion. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            "".equals(filename) ?
                                    false :
                                    intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    // operation may be cancelled immediately by receipt of cancel
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in a field so cancel requests can call expander.cancel()
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResourceId);
                                String[] audioTitles = resources.getStringArray(titlesResourceId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] audioTypes = resources.getStringArray(trackTypesResourceId);

                                // The expander takes the loaded playlist's expand policy, shuffle
                                // and repeat modes and owner, so its result keeps the same settings.
                                expander.expandPolicy = playlist.expandPolicy;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;

                                // Expansion runs synchronously on the worker thread; it can only
                                // be stopped through cancel().
                                expandedPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
                            }
                        }
                    }
                    // if expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if ( expandedPlaylist != null ) {
                            // send broadcast to advise completion
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist before the broadcast means a later
                            // SAVE request saves the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra( PLAYLIST_MANAGER_PLAYLIST_ID_STR, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // after updating status, save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is recorded and announced; the status then moves
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever was most recently loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_STR);
                savePlaylist(playlist, filename);
            } else if (PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // and the cancel requests below reach an operation already running on the worker
                // thread. Waiting for onHandleIntent would only act after that operation had
                // finished.
                cancelled = true;
                // if a playlistFile is being read, trigger cancellation of the read
                if ( playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel requests.
                // onDestroy skips the reader while the status is SAVING.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
