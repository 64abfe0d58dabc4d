/*
 * Runs an Android service that keeps an in-memory audio cache map, answers PlaylistLoader calls by
 * forwarding them to that map, and drives helper services for loading, saving and downloading.
 * Requests arrive through onStartCommand or a bound client and reach saveCache, loadCache,
 * download or deleteItem, which start AudioCacheSaver, AudioCacheLoader or FileDownloader with
 * intents. Their result broadcasts come back through three inner receivers registered in onCreate,
 * which update the map and re-broadcast AudioCache actions. The loading and saving filename fields
 * stop a second start for a file already in flight, and pendingFilename holds the next file to
 * load until the current file's save ends.
 */
package com.fennorex.anachidhamasiya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fennorex.anachidhamasiya.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * A <code>Service</code> class to handle audio caching.
 */
public class AudioCacheService extends Service implements PlaylistLoader
{
    private final Handler handler = new Handler();
    /**
     * Outside listener, called after each status change has been broadcast. The map itself holds
     * only the wrapper listener installed in onCreate and on LOADED, which forwards here.
     */
    private StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as a fresh map, is replaced by the parcel received with LOADED, and is set to null in
     * onDestroy. The null checks in the delegating methods cover that last case.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    private boolean loading;
    private boolean saving;
    /**
     * File the current map was loaded from. It stays empty until the first LOADED broadcast, so
     * queueSave loads directly and onDestroy saves nothing until then.
     */
    private String loadedFilename = "";
    /**
     * File whose load is in flight, or empty when none is. The loader receiver ignores broadcasts
     * naming any other file.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight, or empty when none is. Starting a save to a different file
     * replaces it, so the earlier save's result broadcast is then ignored.
     */
    private String savingFilename;
    /**
     * Next file to load once the save of the current file ends, whether that save succeeds, is
     * cancelled or fails. Empty means no switch is waiting.
     */
    private String pendingFilename = "";
    
    /**
     * Start {@link AudioCacheSaver} to save the cache, unless that file is
     * already being saved.
     * 
     * @param filename The filename used to store the cache.
     */
    private void saveCache(final String filename)
    {
        // A null or empty name does nothing. This lets onDestroy call this method even when no
        // file was ever loaded.
        if ((filename != null) && (filename.length() > 0))
        {
            // A second request for the file already being saved is dropped. A request for a
            // different file starts a new save.
            if ((cache != null) && (!filename.equals(savingFilename)))
            {
                final Intent startIntent = new Intent(this, AudioCacheSaver.class);
                // The map travels to the saver as a parcelable extra, so this cast needs cache to
                // be an AudioCacheMap.
                startIntent.putExtra("com.fennorex.anachidhamasiya.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                startIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILENAME", filename);
                // State is marked before the service starts, so the saver receiver can match the
                // result broadcast against savingFilename.
                saving = true;
                savingFilename = filename;
                startService(startIntent);
            }
        }
    }
    
    /**
     * Register a receiver for broadcasts sent from within this application.
     *
     * @param receiver The receiver to register.
     * @param filter The actions the receiver handles.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // don't reach it. Earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * This and the PlaylistLoader methods below forward to cache. Once cache is null they return a
     * neutral value (an empty item, "", false or NONE) or do nothing.
     */
    @Override
    public final CacheItem getItem(final String url)
    {
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    /**
     * Stores the listener on the service, not on the map. Replacing the map on LOADED therefore
     * keeps this listener.
     */
    @Override
    public final void setListener(final StatusListener listen)
    {
        this.listener = listen;
    }

    @Override
    public final void setProgress(final String url, final int progress)
    {
        if (cache != null)
        {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String url, final int progress, final CacheState status)
    {
        if (cache != null)
        {
            cache.setProgressStatus(url, progress, status);
        }
    }

    @Override
    public final void setStatus(final String url, final CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setPath(final String url, final String path)
    {
        if (cache != null)
        {
            cache.setPath(url, path);
        }
    }

    @Override
    public final void setFinished(final String url, final boolean finished)
    {
        if (cache != null)
        {
            cache.setFinished(url, finished);
        }
    }

    @Override
    public final boolean hasItem(final String url)
    {
        return (cache != null) ? cache.hasItem(url) : false;
    }

    @Override
    public final boolean isCached(final String url)
    {
        return (cache != null) ? cache.isCached(url) : false;
    }

    @Override
    public final CacheState getStatus(final String url)
    {
        return (cache != null) ? cache.getStatus(url) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String url)
    {
        return (cache != null) ? cache.getPath(url) : "";
    }

    @Override
    public final String getTempPath(final String url)
    {
        return (cache != null) ? cache.getTempPath(url) : "";
    }

    @Override
    public final String createPath(final String url)
    {
        return (cache != null) ? cache.createPath(url) : "";
    }

    /**
     * Start {@link AudioCacheLoader} to load the cache, unless that file is
     * already being loaded.
     *
     * @param filename The filename used to store the cache.
     */
    final void loadCache(final String filename)
    {
        // A null or empty name does nothing.
        if ((filename != null) && (filename.length() > 0))
        {
            // A second request for the file already loading is dropped, which keeps one loader per
            // file in flight.
            if ((cache != null) && (!filename.equals(loadingFilename)))
            {
                final Intent startIntent = new Intent(this, AudioCacheLoader.class);
                startIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(startIntent);
                // If the file being loaded was the one waiting in pendingFilename, the wait is
                // cleared so the saver receiver doesn't start the same load again.
                final boolean clearPending = filename.equals(pendingFilename);
                if (clearPending)
                {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Switch to another cache file. If a cache file is already loaded, it is
     * saved first and the new one is loaded once saving has finished.
     *
     * @param filename The filename used to store the cache.
     */
    public final void queueSave(final String filename)
    {
        // The name must not be null, since length() is called on it. An empty name does nothing.
        if (filename.length() > 0)
        {
            // With nothing loaded yet there is nothing to save, so the new file is loaded at once.
            if ((loadedFilename == null) || (loadedFilename.length() == 0))
            {
                loadCache(filename);
            }
            else if (!filename.equals(loadedFilename))
            {
                // Switching from a loaded file is deferred. For example, with "a.dat" loaded,
                // queueSave("b.dat") sets pending to "b.dat" and saves "a.dat". The SAVED (or
                // CANCELLED/ERROR) broadcast for "a.dat" then calls loadCache("b.dat").
                pendingFilename = filename;
                saveCache(loadedFilename);
            }
            else
            {
                // Asking for the file already loaded drops any switch that was waiting.
                pendingFilename = "";
            }
        }
    }

    /**
     * Cancel a download from the cache by sending an <code>Intent</code> to
     * {@link FileDownloader}.
     *
     * @param url The remote address of the download.
     */
    public final void cancelDownload(final String url)
    {
        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            final CacheState status = cache.getStatus(url);
            // A cancel intent is sent only while the item's status is DOWNLOADING. Items in any
            // other state get no intent.
            if ((status != CacheState.QUEUED) && (status == CacheState.DOWNLOADING))
            {
                // Action plus explicit component, so the cancel goes to FileDownloader even though
                // the intent names an action.
                final Intent intentCancel = new Intent(
                    "com.fennorex.anachidhamasiya.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intentCancel.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                startService(intentCancel);
            }
        }
    }

    /**
     * Download an audio <code>File</code> with {@link FileDownloader} and
     * then add it to the cache.
     *
     * @param url The remote address to download the audio file from.
     * @param overwrite Whether to overwrite an existing file in the cache or not.
     * @param autoPlay Whether playback should start automatically; passed on
     * with the download and the resulting broadcasts.
     */
    public final boolean download(final String url, final boolean overwrite,
        final boolean autoPlay)
    {
        // Returns true when the file was already present or a download was started. It returns
        // false when the URL is empty, the cache is gone, or the policy forbids downloading.
        boolean success = false;
        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            // Without overwrite, a cached URL whose file still exists is served from disk: it is
            // marked READY and ALREADY_IN_CACHE is broadcast with the same AUTOPLAY flag.
            if (!overwrite && cache.isCached(url))
            {
                final String toPath = cache.getPath(url);
                // A cached entry whose file has gone from disk leaves success false, so it falls
                // through to a fresh download.
                if (new File(toPath).exists())
                {
                    cache.setStatus(url, CacheState.READY);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcastIntent);
                    success = true;
                }
            }
            // CachePolicy decides whether any network fetch may start. If it refuses and the file
            // wasn't already present, the method returns false.
            if (!success && CachePolicy.canDownload())
            {
                // QUEUED is set here. DOWNLOADING is set only when FileDownloader broadcasts that
                // it has started.
                cache.setStatus(url, CacheState.QUEUED);

                final File cacheDir = new File(cache.getCacheDirPath());
                // The cache directory must exist before the downloader writes into it.
                cacheDir.mkdirs();
                // A fresh target path is created and stored on the item, so getPath, later
                // deletion and the ALREADY_IN_CACHE check all use it.
                final String toPath = cache.createPath(url);
                cache.setPath(url, toPath);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                intent.putExtra("com.fennorex.anachidhamasiya.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.fennorex.anachidhamasiya.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.fennorex.anachidhamasiya.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMIME = new ArrayList<String>();
                unacceptableMIME.add("text/html");
                intent.putStringArrayListExtra("com.fennorex.anachidhamasiya.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMIME);

                startService(intent);
                success = true;
            }
        }

        return success;
    }

    /**
     * Delete the file in the cache corresponding to <code>url</code>. The URL
     * must be contained in the cache.
     * 
     * @param url The remote address where the file originated.
     */
    public final boolean deleteItem(final String url)
    {
        boolean success = false;
        // Deletion needs a non-empty URL, a policy allowing downloads, and an item already cached.
        // Once these hold, the method returns true before the asynchronous delete has finished.
        if ((cache != null) && (url != null) && (url.length() > 0)
            && CachePolicy.canDownload() && cache.isCached(url))
        {
            final String filename = cache.getPath(url);
            if ((filename != null) && (filename.length() > 0))
            {
                if (new File(filename).exists())
                {
                    // The file is deleted by FileDeleteTask, and the item state changes only in
                    // its callback.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(final boolean success)
                        {
                            if (success)
                            {
                                // After a successful delete the entry stays in the map: it is
                                // marked unfinished and READY, and DELETED is broadcast with the
                                // old path.
                                cache.setFinished(url, false);
                                cache.setStatus(url, CacheState.READY);
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.DELETED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                                broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.TO_PATH", filename);
                                sendBroadcast(broadcastIntent);
                            }
                            else
                            {
                                // On failure the item state is left unchanged, and an ERROR
                                // broadcast carries a localized message naming the path.
                                final String errorMessage
                                    = getString(R.string.unable_to_delete_file, filename);
                                final Intent errorIntent = new Intent();
                                errorIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE", errorMessage);
                                errorIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILE", url);
                                sendBroadcast(errorIntent);
                            }
                        }
                    }).execute(filename);
                }
                else
                {
                    // A file already missing from disk gets the same state reset as a successful
                    // delete, but no broadcast.
                    cache.setFinished(url, false);
                    cache.setStatus(url, CacheState.READY);
                }
            }
            success = true;
        }
        return success;
    }
    
    /**
     * Broadcast an error.
     */
    final void broadcastError()
    {
        // Sent with an empty FILE extra and no ERROR_MESSAGE extra. It is used for load and save
        // failures and for download errors that arrive without a message.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a cancellation.
     */
    final void broadcastCancelled(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a status change.
     */
    final void broadcastStatus(final String url, final CacheState status)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string.
        broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILE", url);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId)
    {
        final String action = intent.getAction();
        // The START action only starts the service and does nothing else.
        if (!action.equals("com.fennorex.anachidhamasiya.AudioCache.action.START"))
        {
            if (action.equals("com.fennorex.anachidhamasiya.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename == null) || (filename.length() == 0))
                {
                    // Save and load share this default file when the intent gives no name.
                    filename = "com.fennorex.anachidhamasiya_cache.dat";
                }
                saveCache(filename);
            }
            else if (action.equals("com.fennorex.anachidhamasiya.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename == null) || (filename.length() == 0))
                {
                    filename = "com.fennorex.anachidhamasiya_cache.dat";
                }
                loadCache(filename);
            }
            else if (action.equals("com.fennorex.anachidhamasiya.AudioCache.action.SET_ITEM"))
            {
                // SET_ITEM is accepted but ignored.
            }
            else if (action.equals("com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD"))
            {
                download(intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennorex.anachidhamasiya.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", false));
            }
            else if (action.equals("com.fennorex.anachidhamasiya.AudioCache.action.DELETE"))
            {
                deleteItem(intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: the service is not restarted after its process is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Bound clients get a binder over this service typed as PlaylistLoader, so their calls
        // reach the delegating methods above.
        return new ServiceBinder<PlaylistLoader>(this);
    }
    
    @Override
    public void onCreate()
    {
        // A null map or the shared EMPTY_CACHE instance is replaced by a fresh map before a
        // listener is attached to it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE))
        {
            cache = new AudioCacheMap();
        }

        // The wrapper first broadcasts STATUS_CHANGE, then calls the outside listener if one is
        // set.
        cache.setListener(new StatusListener()
        {
            @Override
            public final void onStatusChanged(final String filename,
                final CacheState status)
            {
                broadcastStatus(filename, status);
                if (listener != null)
                {
                    listener.onStatusChanged(filename, status);
                }
            }
        });

        // Each receiver is registered once per instance and unregistered in onDestroy.
        if (downloaderReceiver == null)
        {
            final IntentFilter downloadedFilter = new IntentFilter("com.fennorex.anachidhamasiya.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.fennorex.anachidhamasiya.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.fennorex.anachidhamasiya.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.fennorex.anachidhamasiya.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver resets the save state, so no save counts as in
                // flight at start.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Registering the loader receiver likewise resets the load state.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first. Broadcasts that arrive after this point are no longer
        // handled by this instance.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Saves the loaded map to its own file. This does nothing if no file was ever loaded. The
        // saver receiver is already gone, so the SAVED result is not handled here.
        saveCache(loadedFilename);

        if (cache != null)
        {
            // The wrapper listener is detached before the map is dropped. After this every
            // delegating method returns its neutral value.
            cache.setListener((StatusListener)null);
        }
        cache = null;
    }

    /**
     * A class for receiving broadcasts from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                // A result for any file other than the save in flight is ignored.
                if ((filename != null) && filename.equals(savingFilename))
                {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFilename = "";
                    // Second half of queueSave: once the current file is saved, the waiting file
                    // is loaded.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A cancelled save still ends the save state and goes on to the waiting load.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A failed save is reported with the generic error, yet the waiting load still
                    // starts.
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A class for receiving broadcasts from {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fennorex.anachidhamasiya.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String url = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI");
                // Broadcasts for URLs not in the map are ignored. This includes downloads started
                // before a different map was loaded.
                if ((url != null) && (url.length() > 0) && cache.hasItem(url))
                {
                    final String toPath = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.TO_PATH");
                    // The status change reaches STATUS_CHANGE through the map's listener.
                    // DOWNLOADING is then broadcast separately with the target path.
                    cache.setStatus(url, CacheState.DOWNLOADING);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.fennorex.anachidhamasiya.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if ("com.fennorex.anachidhamasiya.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String url = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && cache.hasItem(url))
                {
                    final String toPath = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.TO_PATH");
                    // The item is marked finished before its status becomes DOWNLOADED, so
                    // listeners reacting to that status see it as finished.
                    cache.setFinished(url, true);
                    cache.setStatus(url, CacheState.DOWNLOADED);
                    // The AUTOPLAY flag given to download() comes back from the downloader and is
                    // passed on here.
                    final boolean autoPlay = intent.getBooleanExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", false);
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", url);
                    downloadedIntent.putExtra("com.fennorex.anachidhamasiya.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.fennorex.anachidhamasiya.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String url = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && cache.hasItem(url))
                {
                    // A cancelled download only changes the status. The wrapper listener's
                    // STATUS_CHANGE is the only broadcast it causes.
                    cache.setStatus(url, CacheState.CANCELLED);
                }
            }
            else if ("com.fennorex.anachidhamasiya.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String url = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && cache.hasItem(url))
                {
                    cache.setStatus(url, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE");
                    // The downloader's own message is forwarded when it is non-empty. Otherwise
                    // the generic error with an empty FILE extra is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILE", url);
                        sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * A class for receiving broadcasts from {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                // Only the load in flight is accepted, so a late LOADED for an earlier file can't
                // replace the map.
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    loadedFilename = filename;
                    // The whole map is replaced by the parcel from the loader, and loadedFilename
                    // now points to its file for later saves.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.fennorex.anachidhamasiya.extra.AUDIO_CACHE");
                    // Clears the switch that queueSave was waiting on when it is this file, so no
                    // further load follows.
                    final boolean clearPending = filename.equals(pendingFilename);
                    if (clearPending)
                    {
                        pendingFilename = "";
                    }
                    // The listener lives on the map instance, so the new map needs its own
                    // wrapper. Without it, status changes would not be broadcast.
                    cache.setListener(new StatusListener()
                    {
                        @Override
                        public final void onStatusChanged(final String filename,
                            final CacheState status)
                        {
                            broadcastStatus(filename, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.fennorex.anachidhamasiya.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.fennorex.anachidhamasiya.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    // The load state is cleared only after LOADED is broadcast.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    // A cancelled load leaves the previous map and loadedFilename unchanged.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    // A failed load also leaves the previous map and loadedFilename unchanged, and
                    // reports the generic error.
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
