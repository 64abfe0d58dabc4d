/*
 * Runs playlist jobs on the IntentService worker thread. A LOAD intent reads a playlist file and
 * keeps it as the static current playlist if it is fresh enough. EXPAND rebuilds the current
 * playlist from four string-array resources and can save it afterwards, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus helpers,
 * and each outcome is also broadcast. A CANCEL intent is handled in onStartCommand on the main
 * thread, which flags and cancels the running reader or expander while onHandleIntent is still
 * busy.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93104_PlaylistManager extends IntentService {

    /**
     * Shared by every component in the process through the static accessors; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist        currentPlaylist;
    /**
     * Mirrors the last value written to preferences; broadcastError reports this field, so
     * setStatus must run before it.
     */
    private volatile PlaylistStatus         status;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, cancel whichever loader
     * the worker thread last created, whether for reading or for writing.
     */
    private volatile Playlist.PlaylistLoader    playlistReader;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Set by a CANCEL intent; LOAD checks it after reading and EXPAND checks it before expanding.
     */
    private volatile boolean                    cancelled;

    public Audio93104_PlaylistManager() {
        // The name passed to super names the worker thread; UNKNOWN is held only in memory until
        // the first setStatus persists a value.
        super(Audio93104_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return Audio93104_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio93104_PlaylistManager.currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager", Context.MODE_PRIVATE);

        // With no stored key the result is UNKNOWN; a stored string that is not an enum constant
        // name makes valueOf throw IllegalArgumentException.
        if(null != sharedPref && sharedPref.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPref.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences(
                "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager", Context.MODE_PRIVATE);

        if(null != sharedPref) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            if(null != sharedPrefEditor) {
                sharedPrefEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns
                // already sees the new value.
                sharedPrefEditor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, and adds the file name and
        // playlist id only when they are known.
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS", status.name());
        if(null != playlistFile)
            intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", playlistFile);
        if(null != playlistId)
            intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns null when the read is cancelled or failed, or when the file is stale, missing or
     * unreadable. Only a built playlist sets FRESH. A cancelled or failed read without an
     * exception sets CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        playlistReader = new Playlist.PlaylistLoader();

        if(null != playlistReader) {
            try {
                long nowInMilliSecs = System.currentTimeMillis();
                playlistReader.open(this, filename);

                if(!playlistReader.isCancelled() && !playlistReader.hasFailed()) {
                    long ageInMilliSecs = nowInMilliSecs - playlistReader.lastModified;

                    // A max age of zero or less turns the check off, and a negative age (modified
                    // after now) counts as stale. With the default 86400000 ms, a file modified 25
                    // hours ago has an age of 90000000 ms and is reported STALE without being
                    // read.
                    if(maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0
                            || ageInMilliSecs > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns; if read throws IOException, the
                        // catch sets ERROR_LOADING instead.
                        playlist = playlistReader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(playlistReader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This narrower catch must stay before the IOException one, since Java rejects a
                // subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example SAVE with no current playlist) or a null or empty filename
        // fails at once with ERROR_SAVING.
        if(null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistReader with a writer lets a CANCEL intent reach the save;
            // onDestroy skips it while the status is SAVING.
            playlistReader = new Playlist.PlaylistLoader(playlist);

            if (null == playlistReader) {
                return;
            } else try {
                playlistReader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A reader still running or saving is marked cancelled unless a save is underway, so the
        // service being destroyed does not cut a write short.
        if(status != PlaylistStatus.SAVING && null != playlistReader
                && (playlistReader.isRunning() || playlistReader.isSaving()))
            playlistReader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if(null != playlistExpander && (playlistExpander.isRunning()
                || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null != intent) {
            final String action = intent.getAction();

            if("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");

                // An absent max age defaults to 86400000 ms, which is 24 hours.
                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Cancellation takes precedence over the load result, so CANCELLED_LOADING is
                    // reported even when a playlist was read.
                    if(cancelled || (null != playlistReader && playlistReader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(null == playlist) {
                        // A null result without cancellation sends PLAYLIST_NOT_LOADED with the
                        // status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    } else {
                        // The shared playlist changes only on success, so a failed load leaves the
                        // previous one in place.
                        currentPlaylist = playlist;
                        Intent intent2 = new Intent();
                        intent2.setAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND stored; with none, it ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if(null != playlist) {
                    // The id is kept apart because playlist may become null below, and the error
                    // broadcasts still need to name it.
                    playlistId = playlist.id;
                    boolean saveAfterExpanding;
                    // An absent resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");

                    // Only an empty filename disables saving here; a null one still lets
                    // SAVE_AFTER_EXPANDING through, and savePlaylist then ends in ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            "com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else saveAfterExpanding = false;

                    // A CANCEL that arrived before expansion stops here and returns without
                    // touching the shared playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if(null == playlist) {
                        playlist = null;
                    } else {
                        Resources res = getResources();

                        if (null == res) {
                            playlist = null;
                        } else {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);

                            if (null == playlistExpander) {
                                playlist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                // These values are copied onto the expander because only the id
                                // and title go through its constructor, and this carries them into
                                // the rebuilt playlist.
                                playlistExpander.expandPolicy = playlist.expandPolicy;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expand reports CANCELLED_EXPANDING, and any
                    // playlist that build returned is discarded.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(null != playlist) {
                            currentPlaylist = playlist;
                            Intent intent2 = new Intent();
                            intent2.setAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }

                        // The save runs after the shared playlist and the EXPANDED broadcast are
                        // updated, so the status then moves on through savePlaylist's own values.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // null == playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist overwrites SAVING with ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits its turn on the worker thread, so a CANCEL can reach a job that is already
        // running.
        if(null != intent && "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.CANCEL".equals(
                intent.getAction())) {
            cancelled = true;

            if(null != playlistReader) {
                playlistReader.state =
                        Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(null != playlistExpander) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the reader and expander again.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
