package com.fennorex.anachidhamasiya;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
/**
 * Sent as the FILENAME extra in the load, expand and save requests, so all three playlist manager
 * actions work on the same stored file.
 */
private static final String PLAYLIST_FILENAME = "Audio93106_playlist.json";
/**
 * Handed to cacheService.loadCache as soon as the cache service connection reports it is bound.
 */
private static final String CACHE_FILENAME = "Audio93106_cache.dat";
/**
 * Name of the shared preferences file that holds the repeat and shuffle modes; the list scroll
 * position goes to getPreferences instead, in savePosition.
 */
private static final String PREFS_NAME = "com.fennorex.anachidhamasiya.AudioActivity";
/**
 * 86,400,000 ms is 24 hours; sent as the MAX_AGE_MILLISECS extra of a load request from onCreate
 * and onRestart, while onCreate sends 0 instead when a track-info dialog must be restored.
 */
private static final long PLAYLIST_REUSE_DURATION = 86400000L;

// helper for determining whether we have a parent activity class
private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
private static boolean initialized = true;

/**
 * Managed dialog id for the track details; showTrackInfo shows it once its fields are filled, and
 * onPrepareDialog copies the fields into its views.
 */
static final int DIALOG_TRACK_INFO = 2;
/**
 * Managed dialog id for the indeterminate progress dialog; showing it makes onPrepareDialog start
 * the task that fetches the details of pendingItem.
 */
private static final int DIALOG_GETTING_TRACK_INFO = 3;

/**
 * Set from the swatch title color in onToolbarSwatchReady and used as the background of the player
 * controls.
 */
private int toolbarColor;
/**
 * Last text passed to setTrackTitle; kept even when the title view is missing, saved as
 * "StatusText" and restored in onCreate, and compared against the no_track string by the
 * receivers.
 */
private String statusText;
/**
 * The list the activity shows; built in onCreate for plain lists, replaced by manager results for
 * expandable ones, and swapped for the service's own copy in onServiceConnected when the two
 * match.
 */
private Playlist playlist;
private PlaylistLoader expandLoader;
/**
 * Taken from the binder in onServiceConnected and cleared only in onDestroy; stays null until the
 * first connection, so nearly every caller checks it.
 */
private AudioService audioService;
private AudioCacheService cacheService;
private PlaylistManagerReceiver playlistReceiver;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
/**
 * Cancelled and cleared in onStop so no background sync outlives the visible activity.
 */
private CacheSyncTask cacheTask;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView titleView;
/**
 * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
 * onSaveInstanceState reads its scroll position.
 */
private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog and its scroll position; all are written
     * to the saved state bundle so the dialog can reopen with the same content after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; saved as "GettingTrackInfo", and a non-null value
     * after restore tells onCreate that the progress dialog was open.
     */
    AudioItem pendingItem;
    /**
     * Running details task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from "LastBad7Html"; isNewHtml starts a metadata fetch for a live stream only when
     * the stream URL differs from this value.
     */
    volatile String lastTrackInfoHtml;
/**
 * True when the resource arrays describe a playlist that the manager must load or expand; decides
 * whether onStop saves and onRestart reloads the playlist.
 */
private boolean playlistExpandable;
/**
 * When true, track 0 is played once both the playlist and the service are ready, in
 * onServiceConnected or refreshList; onCreate resets it to false.
 */
private boolean playlistPending;
/**
 * Set true while a configuration change retains the instance and cleared in onPause.
 */
private boolean retainingInstance;
/**
 * Remembers that showRefreshProgress ran before refreshMenuItem existed, so onCreateOptionsMenu
 * can show the spinner once the menu is built.
 */
private boolean startProgressWhenReady;
/**
 * Decides whether the options menu keeps its refresh item; set for expandable playlists and saved
 * as "NeedRefreshAction".
 */
private boolean refreshNeeded;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or by cancelling it,
     * and saved so the dialog can be restored.
     */
    boolean showingTrackInfo;
/**
 * Refresh item kept from onCreateOptionsMenu so its action view can be swapped for a progress
 * spinner; null when the menu has no refresh item.
 */
private MenuItem refreshMenuItem;
/**
 * Together with pendingTrackIndex, holds the context-menu action and the track position while
 * permission dialogs or the system settings screen are open; -1 in either means nothing is
 * pending, and every outcome resets both.
 */
private int pendingRequestCode = -1;
private int pendingTrackIndex = -1;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * Replaced in onStart by the stored player type from PodcastPreferences.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * Display rotation recorded at the end of onCreate.
 */
private int lastRotation = -1;
/**
 * One toast instance reused by showToast, so each new shuffle or repeat message replaces the text
 * of the same toast.
 */
private Toast toast = null;
/**
 * Defaults for the control tints until applyThemeColors derives theme colors; inactiveColor tints
 * shuffle and repeat in their off state.
 */
private int activeColor = 0xDFFFFFFF;
private int inactiveColor = 0xDFFFFFFF;
/**
 * Set when the cache service connection reports a bound service and cleared on disconnect.
 */
private boolean cacheServiceBound;
/**
 * serviceBinding becomes true when bindService is called and serviceBound when the connection
 * arrives; onStart binds only if both are false, and onStop unbinds if either is true, then clears
 * both.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
    /**
     * -1 means the accent color has not been read yet; onCreate fetches it from the theme, and
     * share text uses it to get the app label.
     */
    int accentColor = -1;

// flags for enabling/disabling certain menu options
private boolean ringtoneMenuEnabled = true;
/**
 * These flags gate the notification, alarm and share context entries and the share action; the
 * ringtone entry is also gated by its flag just above.
 */
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean shareActionEnabled = true;

// variables for the seekbar time indicator
private boolean blinkVisible = false;
/**
 * Created during construction on the activity's thread, so runnables posted here run on that
 * thread; used to show dialogs from task callbacks.
 */
private final Handler handler = new Handler();

/**
 * Bind callback for AudioService: takes the service out of the binder, then decides whether the
 * activity adopts the service's playlist or hands its own to the service, and finally restores the
 * icons.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is expected to be a ServiceBinder whose serviceReference holds the service
        // object.
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        serviceBound = true;
        // The service is now reachable, so the seek bar, times, title and buttons can be filled
        // from it.
        updateSeekBar();
        // Coming back to a paused player restarts the blinking that onStop stopped.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
            // start the blink timer
            if (blinkTimer != null) {
                blinkTimer.start();
            }
        }
        // If the service already holds a non-empty playlist that matches ours, the activity
        // switches to the service's object so both share one current index; if the service holds
        // no playlist or an empty one, ours is handed over; a non-empty, non-matching service
        // playlist is left alone.
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // use the service's copy of the same playlist
                if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // Playback for the adopted playlist starts from the beginning of a track
                    // rather than from a stored resume point.
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumePlayback(false);
            }
            // A play request that waited for the service is carried out now with the first track.
            if (playlistPending) {
                playTrack(0);
                playlistPending = false;
            }
        }

        // set the icons
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
    }
};

/**
 * Bind callback for AudioCacheService: keeps the service and loads the cache file named by
 * CACHE_FILENAME.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheServiceBound = true;
        cacheService.loadCache(CACHE_FILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        // Dropping the loader on disconnect leaves nothing tied to the lost cache service.
        expandLoader = null;
    }
};

// toggles the current time text while playback is paused
private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() {
        // Does nothing when the time label has not been looked up yet, and leaves blinkVisible
        // unchanged in that case.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    }
);

/**
 * Delay in milliseconds between progress updates of the seek bar while a track plays.
 */
private static final long SECONDS_IN_MILLISECONDS = 1000;

/** Updates the seekbar and the current time each second while playing. */
private Runnable progressUpdater = new Runnable() {
    // Reschedules itself on the seek bar only while the service reports playing, so the loop ends
    // once playback stops or onStop clears seekBar; a position of -1 shows "0:00".
    public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int playPosition = audioService.getCurrentPosition();
                if (playPosition != -1) {
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                } else {
                    seekBar.setProgress(playPosition);
                    setCurrentTime("0:00");
                }
                // continue updating progress while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, SECONDS_IN_MILLISECONDS);
                }
            }
        }
    }
};

@Override
public void onCreate(Bundle savedInstanceState) {
	// Everything below looks up views, so it runs after the base class has set up the layout.
	super.onCreate(savedInstanceState);

	// We have custom toolbar content views, so set the toolbar title
    // here before we set the custom toolbar content views.
    setToolbarTitle(R.string.Audio93106_activity_title);

    // Set up the toolbar content views
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // The player controls layout is inflated into the stub; NO_ID keeps the id from the inflated
    // layout instead of giving the controls a new one.
    if (viewStub != null) {
        viewStub.setLayoutResource(R.layout.music_controls);
        viewStub.setInflatedId(View.NO_ID);
        View controlsView = viewStub.inflate();
        if (controlsView == null) {
            viewStub.setVisibility(View.GONE);
        }
    }

    // we want to know when the user touches the play button
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }

    // we want to know when the user touches the prev button
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
        shuffle.setOnClickListener(this);
    }
    final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
        repeat.setOnClickListener(this);
    }

    // set up the playlist view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the list's size, so the RecyclerView can skip resizing itself on data
    // changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
        accentColor = AppThemeHelper.getAccentColor(this);
    }

    // restore the saved state
    boolean showingTrackInfo = false;
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
        // These keys must match the ones written in onSaveInstanceState; with no saved state all
        // these fields keep their defaults.
        this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
        // A saved pending item means the progress dialog was open when the activity was destroyed.
        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null) {
            gettingTrackInfo = true;
        }
        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        this.statusText = savedInstanceState.getString("StatusText");
        if (this.statusText != null) {
            // Restores the title text right away so the controls do not flash an empty title.
            setTrackTitle(this.statusText);
        }
        this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.playlistPending = false;
    // After a rotation the manager may still be working on an earlier request, and a second load
    // or expansion must not be started then.
    boolean loading = (Audio93106_PlaylistManager.isLoadingOrExpanding(this));
    if (!loading) {
        // Determine whether we should load or expand the playlist
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio93106_track_types, R.array.Audio93106_track_files);

        if (playlistExpandable) {
            // load the saved playlist in the background
            refreshNeeded = true;
            // Example: with no dialog to restore the load may reuse a stored playlist up to
            // 86,400,000 ms old; with a track-info dialog or its progress dialog pending, 0 is
            // sent as the maximum age.
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 // show track info dialog immediately
                : PLAYLIST_REUSE_DURATION);
        } else {
            // create new playlist from local resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio93106/playlist_523837_550641_93106";
            Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio93106_track_files,
                R.array.Audio93106_track_titles, R.array.Audio93106_track_descriptions,
                R.array.Audio93106_track_types);
            trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
            refreshList();
        }
    } else {
        // the playlist manager is already loading or expanding

        if (savedInstanceState == null) {
            // With no saved state the flags are recomputed here; with saved state the restored
            // values are kept.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio93106_track_types, R.array.Audio93106_track_files);
            refreshNeeded = playlistExpandable;
        }
        // redisplay the progress spinner
        if (Audio93106_PlaylistManager.isExpanding(this)) {
            // Only an expansion shows the spinner; a load in progress does not.
            showRefreshProgress();
        }
    }

    // Set the hardware buttons to control the music
    this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    // show the ad banner
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerHelper.setup(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        // Set the last orientation we used
        this.lastRotation = display.getRotation();
    }

    // -1 means no swatch color yet, so the control tints come from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
}

@Override
public void onClick(View v) {
    // Each button sends an intent to AudioService; prev and next move the local playlist instead
    // when the service holds another playlist or is not bound.
    if (v != null) {
        final int id = v.getId();
        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    // set the playlist and track index here to avoid
                    // a race condition in bindService
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // isServicePlaying only checks that the service holds our playlist, so a paused
                // service with our list still receives the intent.
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Without our list in the service, only the highlighted current track
                        // moves, and the adapter redraws to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // no playlist to pull from
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // no playlist to pull from
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two modes; the string argument becomes the toast text.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        // off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        // single-track repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                }
                break;
        }
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed;
    switch (item.getItemId()) {
        case R.id.goto_current_track:
            consumed = true;
            // This menu item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        case R.id.shuffle_mode_on:
            // set the shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_off:
            // set the shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.repeat_mode_off:
            // set the repeat mode
            if (playlist != null) {
                // Repeat choices act only when a playlist exists; otherwise the item falls through
                // to the superclass.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_single:
            // set the repeat mode
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_all:
            // set the repeat mode
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        case R.id.refresh:
            // expand the playlist again
            savePosition();
            expandPlaylist();
            consumed = true;
            break;
        case R.id.share:
            String nowPlaying = "";

            // if there is a track playing, share the Now Playing information
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(
                        R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                // Without a prepared service, the playlist's current track is described instead,
                // if there is one.
                if (playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (nowPlaying.length() == 0) {
                // An empty result falls back to the listening_to string around the app label.
                nowPlaying = getString(R.string.listening_to,
                    AppThemeHelper.getAppLabel(this, accentColor));
            }

            // broadcast an intent with the now-playing text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            // Hands the text to any activity that accepts plain text.
            startActivity(sendIntent);

            consumed = true;
            break;
        default:
            consumed = false;
            break;
    }
    return consumed || super.onOptionsItemSelected(item);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }

    // only expandable playlists have a refresh action
    if (refreshNeeded) {
        // Only kept for expandable playlists; storing the item lets showRefreshProgress place a
        // spinner in it.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // if the action was set to show progress before the menu was ready, show it now
        if (startProgressWhenReady) {
            // Honours a spinner request that arrived before the menu existed.
            showRefreshProgress();
        }
    } else {
        // Clearing the field makes later spinner calls only set startProgressWhenReady.
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
        SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
        if (shuffleMenu != null) {
            MenuItem selectedItem;
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
            } else {
                selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
            }

            // update the shuffle mode
            if (selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
        SubMenu repeatMenu = repeatMenuItem.getSubMenu();
        if (repeatMenu != null) {
            MenuItem selectedItem;
            final Playlist.RepeatMode repeat = getRepeatMode();
            // Any repeat value other than ALL_TRACKS and ONE_TRACK checks the off entry.
            switch (repeat) {
                case ALL_TRACKS:
                    selectedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                    break;
                case ONE_TRACK:
                    selectedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                    break;
                case OFF:
                default:
                    selectedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                    break;
            }

            // update the repeat mode
            if (selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

@Override
protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
protected void onUserLeaveHint() {
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
protected void onStart() {
	// Reads the player type, binds AudioService, registers three receivers and then fills the
	// player controls; onStop undoes the binding and registrations.
	super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);
    // start the service if not bound already
    if (!serviceBound && !serviceBinding) {
        // bind to Service to capture updates of the current player state
        serviceBinding = true;
        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // arrives in either case.
        Intent intent = new Intent("com.fennorex.anachidhamasiya.audio.action.START", null,
                this, AudioService.class);
        intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when their field is null, and onStop unregisters
    // them and clears the fields, so each is registered at most once per start.
    if (audioReceiver == null) {
        // set up a filter to receive MediaPlayer events
        IntentFilter intentFilter = new IntentFilter("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            registerReceiver(audioReceiver, intentFilter);
        }
    }

    if (ringtoneReceiver == null) {
        // Set up the receiver to handle status messages from the ringtone service.
        IntentFilter intentFilter = new IntentFilter("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
        }
    }

    if (playlistReceiver == null) {
        // Set up the receiver to handle status messages from the playlist manager.
        IntentFilter intentFilter = new IntentFilter("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, intentFilter);
        }
    }

    // set the seekbar, track title, current time and total time from the service
    updateSeekBar();
}

@Override
protected void onStop() {
	// Saves, cancels, unbinds and unregisters everything set up in onStart, and resets the
	// blinking time label to visible.
	super.onStop();

    // save the playlist if we're storing it
    if (playlistExpandable && !Audio93106_PlaylistManager.isSavingOrExpanding(this)) {
        // Skipped while the manager is saving or expanding, since an expansion started by
        // expandPlaylist also asks it to save.
        savePlaylist();
    }

    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }

    // Don't leak the service, ever
    if (serviceBound || serviceBinding) {
        // Unbinding also covers a bind that has not yet connected, since serviceBinding alone is
        // enough here.
        unbindService(serviceConnection);
        serviceBound = false;
        serviceBinding = false;
    }

    // onServiceConnected starts the blinking again when the player is still paused.
    if (blinkTimer != null) {
        // The label is forced visible because the timer may have stopped on a hidden tick.
        blinkTimer.stop();
    }
    if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
    }

    if (audioReceiver != null) {
        unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
        unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
        unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    // Clearing these makes the next updateSeekBar look the views up again and refresh the title,
    // and stops progressUpdater, which checks seekBar before rescheduling.
    titleView = null;
    seekBar = null;
    // The spinner would otherwise stay in the menu while no broadcast can arrive to hide it.
    hideRefreshProgress();
}

@Override
protected void onPause() {
    super.onPause();

    // save position
    savePosition();

    retainingInstance = false;
}

@Override
protected void onRestart() {
	super.onRestart();

    // refresh the list when we go back, if needed
    if (playlistExpandable) {
        AdBannerHelper.reset();
        PlaylistStatus status = Audio93106_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_REUSE_DURATION);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume() {
    super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    retainingInstance = true;

	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

    // Only written while a fetch is pending; its presence is what onCreate uses to know the
    // progress dialog was open.
    if (pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the last
    // stored trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override
protected void onDestroy() {
	// Stops a running details task and drops the references to the pending item and the service.
	super.onDestroy();

    if (infoTask != null) {
        infoTask.cancel(true);
        infoTask = null;
    }

    pendingItem = null;

    audioService = null;
}

@Override
protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBackgroundColor) {
    if (swatchTitleColor != -1) {
        this.toolbarColor = swatchTitleColor;

        final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
        if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
        }
    }

    // Update the colors of the player controls.
    applyThemeColors(swatchBackgroundColor);
}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	case DIALOG_TRACK_INFO:
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        // Both closing paths clear showingTrackInfo so the dialog is not restored after
		        // recreation.
		        public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
		break;

    case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog safeProgressDialog = new ProgressDialog(this);
        dialog = safeProgressDialog;
        safeProgressDialog.setMessage(getString(R.string.getting_track_info));
        safeProgressDialog.setIndeterminate(true);
        // Cancelling stops the task and removes the dialog so the next showDialog creates a fresh
        // one; nothing happens when no task is running.
        safeProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        break;

	default:
		dialog = super.onCreateDialog(id);
	}
	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled only while showingTrackInfo is true, so a prepared but stale
            // dialog keeps its old text.
            if (showingTrackInfo && trackInfoView != null) {
                // set the track title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // only show the artist if it's available
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream metadata and description follow the same rule: the
                // heading, divider line and text are visible only when the value is non-empty, and
                // gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // only show the album if it's available
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // only show the year if it's available
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // only show the Shoutcast information if it's available
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // only show the description if it is available
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; the saved offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
    		}
    		break;

        case DIALOG_GETTING_TRACK_INFO:
            // Chooses the fetch by track type: live stream, bundled asset, or local file; with no
            // pending item an error task is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // live stream, so get the Shoutcast metadata
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        HtmlInfoTask metadataTask = new HtmlInfoTask(new AudioTrackLoadCallback(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.none());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // local asset file
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileUri = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: with playlist folder "tracks" and item uri "a.mp3" the
                            // asset opened is "tracks/a.mp3"; a null or empty folder leaves the
                            // uri as is.
                            if (playlistFolder != null && (!"".equals(playlistFolder))) {
                                fileUri = playlistFolder + "/" + fileUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // show what we know about the track
                            if (handler != null) {
                                handler.post(new ShowTrackDialogTask(this, item));
                            }
                        }
                    } else {
                        // local file
                        LocalFileInfoTask localTask = new LocalFileInfoTask(listener);
                        infoTask = localTask;
                        String fileUri = item.uri;
                        localTask.execute(fileUri);
                    }
                }
            } else {
                // no track to get info for
                if (handler != null) {
                    // Posting keeps the error display out of the dialog preparation call.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
            break;
	}
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean consumed;
	final int position = item.getItemId();
    if (position != -1) {
        switch(item.getGroupId()) {
            default:
                consumed = super.onContextItemSelected(item);
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final boolean isLiveStream = audioItem.trackType.isLiveStream();
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_RINGTONE:
                // Changing a system sound needs the write settings grant first; without it the
                // settings screen is requested and onActivityResult resumes the action.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_CODE_SET_RINGTONE_AS, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_SET_RINGTONE_AS, position);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_CODE_SET_NOTIFICATION_AS, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_AS, position);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_CODE_SET_ALARM_AS, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_SET_ALARM_AS, position);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_SHARE:
                Intent shareIntent = null;
                // Same text as the share action for a specific track, with the app label as
                // fallback when the track yields no text.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppThemeHelper.getAppLabel(this, accentColor));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        // Only downloadable, non-live items are downloaded; a bound cache service
                        // gets a direct call, otherwise a one-off DOWNLOAD intent with AUTOPLAY
                        // false starts the service.
                        if (downloadItem.isDownloadable()) {
                            if (!downloadItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // download only, without playback
                                    cacheService.download(downloadItem.uri, false, false);
                                } else {
                                    // cache service not bound, create intent for one-time action
                                    Intent downloadIntent = new Intent(
                                        "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI",
                                        downloadItem.uri);
                                    downloadIntent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY",
                                        false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable()) {
                            if (!downloadItem.trackType.isLiveStream()) {
                                // Same as download only, but the third argument and the AUTOPLAY
                                // extra are true.
                                if (cacheService != null) {
                                    // download and autoplay
                                    cacheService.download(downloadItem.uri, false, true);
                                } else {
                                    // cache service not bound, create intent for one-time action
                                    Intent downloadIntent = new Intent(
                                        "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI",
                                        downloadItem.uri);
                                    downloadIntent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY",
                                        true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        // Deletes through the bound service, or through a DELETE intent when the
                        // service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                        } else {
                            // cache service not bound,
                            // create intent to request action
                            Intent cacheIntent = new Intent(
                                "com.fennorex.anachidhamasiya.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        cacheService.cancelDownload(pendingItem.uri);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_MARK_COMPLETE:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // The item counts as current only when the service holds our playlist and the
                    // position is its current index; such a track is also rewound to 0.
                    boolean itemIsCurrent = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (itemIsCurrent) {
                        // item is current, so stop it
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // mark it completed in the cache
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // mark it completed in the cache
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    // refresh the status on the UI
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_PLAY:
                // play this track
                playTrack(position);
                consumed = true;
                break;

            // Resuming uses the same path as playing the track.
            case MENU_GROUP_RESUME:
                // play this track
                playTrack(position);
                consumed = true;
                break;

            case MENU_GROUP_PAUSE:
                // we only act on this if the selected track is current
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the service's current track of our playlist;
                    // other rows ignore them.
                    boolean itemIsCurrent = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (itemIsCurrent) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;

            case MENU_GROUP_STOP:
                // we only act on this if the selected track is current
                if (audioService != null && playlist != null) {
                    boolean itemIsCurrent = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (itemIsCurrent) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;
		}
    } else {
        consumed = super.onContextItemSelected(item);
    }
	return consumed;
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE_AS: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_CODE_SET_NOTIFICATION_AS: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_CODE_SET_ALARM_AS: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    // reset the pending data
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS: {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // reset the pending data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Marks the track current, hands the playlist to the service and sends a play intent for the
 * position; does nothing more when the adapter has no item there or the service is not bound.
 */
private void playTrack(final int position) {
    // set the current track
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem playItem = (adapter != null) ? (AudioItem) adapter.getItem(position)
        : null;
    if (playItem != null && audioService != null) {
        // set the playlist and track index here to avoid
        // a race condition in bindService
        audioService.setPlaylist(playlist);
        audioService.startOffset = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes the next updateSeekBar refresh the title from the service.
        titleView = null;
        // If the service is not bound yet, the same intent is used to bind, and onServiceConnected
        // fills the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // get seek controls and track info from service and
            // populate the pertinent controls in the UI
            updateSeekBar();
        }
    }
}

/**
 * Asks the manager to load the stored playlist; the outcome arrives as a PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
 */
private void loadPlaylist(long reuseDuration) {
    // start a service to load the playlist
    Intent intent = new Intent(
            "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.LOAD", null,
            this, Audio93106_PlaylistManager.class);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS", reuseDuration);
    startService(intent);
}

/**
 * Asks the manager to rebuild the playlist from the resource arrays, with a template playlist
 * carrying the path, policy and stored modes; the spinner shows until an EXPANDED or
 * ERROR_EXPANDING broadcast, or onStop, hides it.
 */
private void expandPlaylist() {
    // start a service to expand the playlist
    Intent intent = new Intent(
            "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio93106_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
	playlistExpander.path = "Audio93106/playlist_523837_550641_93106";
	playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
	playlistExpander.shuffleMode = getShuffleMode();
	playlistExpander.repeatMode = getRepeatMode();
	playlistExpander.ownerClassName = getClass().getName();
	// The template travels through the manager's static setter, not through the intent, which
	// carries only resource ids and flags.
	Audio93106_PlaylistManager.setPlaylist(playlistExpander.build());

    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio93106_track_files);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93106_track_titles);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93106_track_descriptions);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93106_track_types);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save after expanding, so the EXPANDED handler does not save again.
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
}

/**
 * Hands the current playlist to the manager through its static setter, then starts the save
 * request for PLAYLIST_FILENAME.
 */
private void savePlaylist() {
    // start a service to save the playlist
    Intent intent = new Intent(
            "com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.action.SAVE", null,
            this, Audio93106_PlaylistManager.class);
    intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio93106_PlaylistManager.setPlaylist(playlist);
    startService(intent);
}

/**
 * Sends the track to SetRingtoneService after checking that external storage is mounted, a
 * playlist exists, the index is valid and the track is not a live stream; each failed check shows
 * a toast instead.
 */
private void setAudioAs(int position, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        if (playlist != null) {
            final AudioItem audioItem;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // show a toast that a livestream cannot be set
                    Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone is set only on a device with phone capability; notification and
                    // alarm sounds are set on any device.
                    if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // set the sound in a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_ITEM",
                            (android.os.Parcelable)audioItem);
                        intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // show a toast that the ringtone can only be set on a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    } else {
        Context context = this;
        Toast.makeText(context,
            context.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
            Toast.LENGTH_LONG).show();
    }
}

/**
 * Stores the action before asking, so the permission result can continue it; with the storage
 * permission already granted the sound is set at once and the pending data cleared.
 */
private void applyWithPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user, then request the permission
            // if the user agrees.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio93106.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;

                        default:
                            // user selected No, so reset the pending data
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // user cancelled the dialog, so reset the pending data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);

            // request result is handled by onRequestPermissionsResult.
        }
    } else {
        // we have the permission needed, so set the sound
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_AS:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_AS:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_AS:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // reset the pending data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}

/**
 * Puts an indeterminate spinner into the refresh item, or records the request when the menu is not
 * built yet.
 */
private void showRefreshProgress() {
    if (this.refreshMenuItem != null) {
        MenuItemCompat.setActionView(this.refreshMenuItem,
            R.layout.actionbar_indeterminate_progress);

        // make sure we don't try to start it when the item is ready
        this.startProgressWhenReady = false;
    } else {
        // if we get the start call before the menu options are prepared,
        // set the flag to have it displayed when we can
        this.startProgressWhenReady = true;
    }
}

/**
 * Restores the refresh icon; clearing the flag also drops a request that arrived before the menu
 * existed.
 */
void hideRefreshProgress() {
    if (this.refreshMenuItem != null) {
        MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }

    // always set the flag in case the menu option isn't ready yet
    this.startProgressWhenReady = false;
}

/**
 * Looks up the seek bar again and enables it only when the service holds our playlist; when
 * prepared, it sets max, position, times and title from the service and starts the progress loop
 * if playing.
 */
private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
        if (audioService != null && isServicePlaying()) {
            seekBar.setEnabled(true);

            // Get data from playback Service

            // set the maximum value of the seekbar
            if (audioService.isPrepared()) {
                // get duration off playing item
                seekBar.setMax(audioService.getDuration());

                // update the title
                if (titleView == null) {
                    // The title is refreshed only when titleView was cleared, as after playTrack
                    // or onStop.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // get current position
                int position = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0 and "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // get total time
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // update the seekbar every second while playing
                final boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(
                        this.progressUpdater, SECONDS_IN_MILLISECONDS);
                }
            } else {
                // An unprepared track shows an empty bar and leaves max and times unchanged.
                seekBar.setProgress(0);
            }

            // set seekbar actions
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only while the service holds our playlist; the time
                // label follows the drag either way.
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar s) {
                }

                public void onStopTrackingTouch(SeekBar s) {
                }
            });

            // update the play and pause button
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With another playlist in the service, or no service, the seek bar cannot be dragged.
            seekBar.setEnabled(false);
        }
    }
}

private void updatePlayPauseButtons(boolean playing) {
    // Shows pause only when the caller says playing and the service holds our playlist; exactly
    // one of play and pause stays visible.
    playing = playing && isServicePlaying();

    // update the UI based on whether the selected item is playing
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        if (playing) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * Maps the three RingtoneManager types to their labels; any other value throws
 * IllegalArgumentException.
 */
private String getTypeLabel(int type) {
    String stringResult;
    switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResult = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResult = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            stringResult = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }
    return stringResult;
}

/**
 * Stores the text before the view lookup so the saved state keeps the title even when the view is
 * missing.
 */
private void setTrackTitle(String trackTitle) {
    this.statusText = trackTitle;
    if (titleView == null) {
        titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
        titleView.setText(trackTitle);
    }
}

private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(currentTime);
    }
}

private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
        totalTimeView.setText(totalTime);
    }
}

/**
 * Stores the first fully visible row, plus the player state name and current track; -1, which
 * means no row is fully visible, is stored as 0.
 */
private void savePosition() {
    // get the index of the item at the top of the visible list
    if (layoutManager != null) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        // save list view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the activity goes
                // on.
                editor.commit();
            }
        }
    }
}

/**
 * Creates the adapter on first use or gives the existing one the new playlist, restores the stored
 * scroll row, then plays any waiting request.
 */
void refreshList() {
    if (this.recyclerView != null) {
        // if the list has no adapter, create it
        // otherwise, give it the new playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                this.playlist, R.layout.audio_list_row_audio93106));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the "listIndex" value written by savePosition; 0 when none was stored.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // if a pending playlist was to be played, but wasn't loaded
        // because it was expanding or loading, now it can be played
        if (this.playlistPending && this.playlist != null && this.audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean playlistMatches = playlist.matches(currentPlaylist);
            final boolean serviceStopped = audioService.isStopped();
            // Track 0 is played only when the service is stopped, or paused on a different
            // playlist; in every case the pending request is cleared.
            if (serviceStopped || (audioService.isPaused() && !playlistMatches)) {
                // either nothing was playing, or a different list was playing
                playTrack(0);
            }
            this.playlistPending = false;
        }
    }
}

@Override
public final void onItemClick(int position) {
    // Negative positions are ignored, so no track plays for them.
    if (position >= 0) {
        playTrack(position);
    }
}

@Override
public final void onCreateItemMenu(ContextMenu menu, int position) {
    if (playlist != null) {
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // build the context menu for the item
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on a device with phone capability, matching the
            // check in setAudioAs.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                final int setRingtoneId = com.fennorex.anachidhamasiya.Audio93106.MENU_GROUP_RINGTONE;
                menu.add(setRingtoneId, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}

/**
 * True when the service's playlist matches ours, whether the service is playing, paused or
 * stopped; false when either side is missing.
 */
private boolean isServicePlaying() {
    boolean playing;
    if (audioService != null && playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        playing = playlist.matches(servicePlaylist);
    } else {
        playing = false;
    }
    return playing;
}

private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private boolean isNewHtml(String url) {
    // A null URL is never new, so live streams without a URL skip the fetch.
    return url != null && !url.equals(lastTrackInfoHtml);
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Reads the stored mode name, with OFF when the key is absent; valueOf throws for a stored name
 * that is not a RepeatMode constant.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
        repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
        // default the current playlist's repeat mode, the service's repeat mode,
        // or off
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
    }
    return repeatMode;
}

/**
 * Applies the mode to the service and the playlist, updates the icon, stores the name and toasts
 * only a non-empty message; the menu passes null, so no toast appears.
 */
private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
    // set the repeat mode of the service
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }

    // set the repeat mode of the playlist
    if (playlist != null) {
        playlist.repeatMode = mode;
    }

    // update the player UI
    updateRepeatIcon(mode);

    // save the preference
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
            editor.commit();
        }
    }

    // show a toast, if we have one
    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * Same as getRepeatMode for the shuffle key, with SEQUENTIAL as the default.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
        // default the current playlist's shuffle mode, the service's shuffle mode,
        // or sequential
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return shuffleMode;
}

private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
    // set the shuffle mode of the playlist
    if (playlist != null) {
        playlist.shuffleMode = mode;
        // Choosing SHUFFLE always draws a new random order for our playlist.
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // force a new random list
            playlist.shuffle();
        }
    }

    // set the shuffle mode of the service's current playlist
    Playlist currentPlaylist;
    if (audioService != null) {
        currentPlaylist = audioService.getPlaylist();
    } else {
        currentPlaylist = null;
    }
    if (currentPlaylist != null) {
        currentPlaylist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // randomize it unless it has the same order as our playlist
            final boolean currentIsNull = (playlist == null);
            // The service's playlist is reshuffled unless we have a playlist and its order is
            // shared with the service's list.
            if (currentIsNull || !currentPlaylist.sharesOrderWith(playlist)) {
                currentPlaylist.shuffle();
            }
        }
    }

    // update the player UI
    updateShuffleIcon(mode);

    // save the preference
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(PREFS_KEY_SHUFFLE_MODE, mode.name());
            editor.commit();
        }
    }

    // show a toast, if we have one
    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * Below Android M there is no separate write settings grant, so true is returned.
 */
private boolean canWriteSettings() {
    boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canWriteSettings = Settings.System.canWrite(this);
    } else {
        canWriteSettings = true;
    }
    return canWriteSettings;
}

/**
 * Stores the action, then explains the request; Yes opens the system write settings screen for
 * this app and its result returns to onActivityResult, while No or cancel clears the pending data.
 */
private void requestSettingsPermission(final int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // show a dialog explaining the write settings request
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.fennorex.anachidhamasiya"));
                    startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                default:
                    // reset the pending data
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // reset the pending data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
}

/**
 * Example: title "Song", album "LP" and artist "Band" give "Song (LP, Band)"; with only an artist
 * it is "Song (Band)"; a web URI is added after a space; with no title the URI alone is used; the
 * result is wrapped in listening_to, or "" when nothing is known.
 */
private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
        String audioTitle = audioItem.title;
        if (audioTitle != null && audioTitle.length() > 0) {
            final String audioAlbum = audioItem.album;
            final String audioArtist = audioItem.artist;
            final String audioYear = audioItem.year;
            final boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
            final boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
            final boolean hasYear = (audioYear != null && audioYear.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                audioTitle += " (";
                if (hasAlbum) {
                    audioTitle += audioAlbum;
                    if (hasArtist) {
                        audioTitle += ", " + audioArtist;
                    }
                    if (hasYear) {
                        audioTitle += ", " + audioYear;
                    }
                } else if (hasArtist) {
                    audioTitle += audioArtist;
                    if (hasYear) {
                        audioTitle += ", " + audioYear;
                    }
                } else if (hasYear) {
                    audioTitle += audioYear;
                }
                audioTitle += ")";
            }
            if (audioItem.isWebUri()) {
                if (audioTitle.length() > 0) {
                    audioTitle += " ";
                }
                audioTitle += audioItem.uri;
            }
            nowPlaying = audioTitle;
        } else {
            // show the URI instead of the title
            audioTitle = audioItem.uri;
            if (audioTitle != null && audioTitle.length() > 0) {
                nowPlaying = audioItem.uri;
            } else {
                nowPlaying = "";
            }
        }
    }

    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
}

/**
 * SHUFFLE keeps the current drawable and only switches to the active tint; any other mode resets
 * the drawable and uses the inactive tint.
 */
private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
        switch (shuffleMode) {
            case SEQUENTIAL:
            default: {
                shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
}

/**
 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable,
 * with ALL_TRACKS ending in the active tint.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
        switch (mode) {
            case OFF:
            default: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
}

/**
 * Empty or null messages show nothing.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
        if (toast == null) {
            // create a toast to show shuffle/repeat state alerts
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * Both buttons share one click listener, which tells them apart by the which argument; dismissing
 * by back or outside touch calls the cancel listener.
 */
private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
}

private void applyThemeColors(final int primaryColor) {
    // -1 means no swatch color. activeColor is then derived from the toolbar theme when one is
    // set.
    if (primaryColor == -1) {
        final int themeToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeToolbarId != 0) {
            // derive the color from the toolbar theme
            this.activeColor = ThemeUtils.getActiveColor(
                ThemeUtils.resolveStyle(this, themeToolbarId));
        }
    } else {
        this.activeColor = primaryColor;
    }
    // The off tint starts equal to the active tint and is replaced only when the theme has a
    // toolbar style.
    this.inactiveColor = this.activeColor;
    final int themeToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeToolbarId != 0) {
        final android.content.res.Resources.Theme toolbarTheme = ThemeUtils.resolveStyle(this, themeToolbarId);
        // Shuffle and repeat use inactiveColor in their off state. The other controls use
        // activeColor.
        this.inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, this.activeColor);
    }

    // now apply the colors to the player controls
    final ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
        playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
        pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
        title.setTextColor(activeColor);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
        currentTime.setTextColor(activeColor);
    }
    final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
        prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
        nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleIcon =
        (ImageView) findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start in their off tint here; updateShuffleIcon and updateRepeatIcon
    // switch them to activeColor when enabled.
    if (shuffleIcon != null) {
        shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatIcon =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
        repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
        totalTime.setTextColor(activeColor);
    }
}

/**
 * Called once the track info fields are filled: a newly opened dialog starts at the top, as in
 * showTrackInfo. onPrepareDialog fills the dialog's views from the fields.
 */
void updateTrackInfoViews() {
    // Only resets the scroll offset, so a newly opened dialog starts at the top.
    trackInfoScrollY = 0;
}

/**
 * Clears the pending fetch, then posts to the handler, which closes the progress dialog, fills the
 * dialog fields and shows the track-info dialog.
 */
void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    // undefine the pending task
    infoTask = null;
    pendingItem = null;

    if (this.handler != null) {
        this.handler.post(new Runnable() {
            public void run() {
                // close the "getting info" dialog if it's open
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // show the track info
                if (metadata != null && metadata != ShoutcastMetadata.none()) {
                    // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune"; a status of 0 shows the offline string, any other value
                    // the online string.
                    final String newLine = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast =
                        (metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) +
                        newLine +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared so details from an earlier track never appear
                // beside this one.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }
}

// keeps the service's current track when a new copy of the playlist arrives
private void applyTrackPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginUpdate();
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only if its item is the service's current
                // item; otherwise the new list is searched for that item, then for its URI, and an
                // index not valid in the new list is not applied.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, then replaces the service's
            // playlist with the start offset reset.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startOffset = 0;
    }
}

/**
 * These three values are both context actions and permission request codes, stored in
 * pendingRequestCode and matched in onRequestPermissionsResult.
 */
private static final int REQUEST_CODE_SET_RINGTONE_AS = 1;
private static final int REQUEST_CODE_SET_NOTIFICATION_AS = 2;
private static final int REQUEST_CODE_SET_ALARM_AS = 3;
/**
 * Request code for the write settings screen, matched in onActivityResult.
 */
private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
/**
 * Group ids of the item context menu; onCreateItemMenu adds entries with them and
 * onContextItemSelected switches on them.
 */
private static final int MENU_GROUP_TRACK_INFO = 6;
private static final int MENU_GROUP_RINGTONE = 1;
private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
private static final int MENU_GROUP_ALARM_SOUND = 3;
private static final int MENU_GROUP_SHARE = 4;
private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
private static final int MENU_GROUP_PLAY = 14;
private static final int MENU_GROUP_RESUME = 15;
private static final int MENU_GROUP_PAUSE = 16;
private static final int MENU_GROUP_STOP = 17;
private static final int MENU_GROUP_MARK_COMPLETE = 18;
private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
/**
 * Keys in the PREFS_NAME preferences; the shuffle mode is stored under "PLAYLIST_MODE".
 */
private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/**
 * Handles the playback broadcasts registered in onStart; every broadcast is ignored unless the
 * service is bound and holds our playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
		if (isServicePlaying()) {
			if ("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED".equals(action)) {
                String newState =
                    intent.getStringExtra("com.fennorex.anachidhamasiya.extra.STATE");
                intent.getIntExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws for null
				// or any other value.
				switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Playing:
						// updateSeekBar also restarts the progress loop for the playing track.
						updateSeekBar();
                        updatePlayPauseButtons(true);

                        // cancel the blink timer and show time as solid
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

					case Stopped:
						// reset the seek bar's progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // cancel the blink timer and show time as solid
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the title unless it shows the default
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                        ) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // start the blink timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the pause button and an empty bar at "0:00" before playback
                    // begins.
                    case Preparing:
                        // show track title as well
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // cancel the blink timer and show time as solid
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
				}

                // refresh the playlist status in the dataset
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.fennorex.anachidhamasiya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying;
                newNowPlaying =
                    intent.getStringExtra("com.fennorex.anachidhamasiya.extra.NOW_PLAYING_TEXT");
                if (newNowPlaying != null && newNowPlaying.length() != 0) {
                    // New text arriving while the service is stopped blanks the title unless it
                    // shows no_track; an empty or missing text becomes no_track.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        (!statusText.equals(getString(R.string.no_track)))
                    ) {
                        newNowPlaying = "";
                    }
                } else {
                    // use a default No Track status for empty titles
                    newNowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(newNowPlaying);
            } else if ("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.fennorex.anachidhamasiya.broadcast.ERROR".equals(action)) {
                // show the error as the track title
                String errorMessage =
                    intent.getStringExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/**
 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces ours, a failed
 * load starts an expansion, and an expansion error hides the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: true when the service is bound and holds
            // either no playlist or one matching our old list; false when the service is not
            // bound.
            final boolean setPlaylistInService =
                (audioService != null) ?
                    (audioService.getPlaylist() != null) ?
                        audioService.getPlaylist().matches(playlist) :
                            true :
                                false;
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The loaded list is read from the manager's static slot; a null result changes
            // nothing.
            final Playlist fileResults = Audio93106_PlaylistManager.getPlaylist();
            if (fileResults != null) {
                playlist = fileResults;
                // The loaded list takes the stored preference modes, not the ones saved with it.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // keep the service's current track in the new playlist
                applyTrackPlaylist(playlist);
                refreshList();

                // set the icons
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // save the playlist for next time
                savePlaylist();

                // set the playlist into the audioService if it's bound
                if (setPlaylistInService && audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                }
                updateSeekBar();
                // A paused service on our list resumes the blinking time label.
                if (audioService != null && isServicePlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
		}
		else if ("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable stored playlist, so it is rebuilt from the resource arrays.
            expandPlaylist();
		}
		else if ("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean setPlaylistInService =
                (audioService != null) ?
                    (audioService.getPlaylist() != null) ?
                        audioService.getPlaylist().matches(playlist) :
                            true :
                                false;
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			final Playlist tempResults = Audio93106_PlaylistManager.getPlaylist();
			if (tempResults != null) {
				playlist = tempResults;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

                // keep the service's current track in the new playlist
                applyTrackPlaylist(playlist);
                refreshList();

                // set the icons
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // set the playlist into the service
				if (setPlaylistInService && audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
				}
			}
            // The spinner is hidden even when the expanded result is null.
            hideRefreshProgress();
		}
		else if ("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.fennorex.anachidhamasiya.Audio93106.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorCode =
                intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS");
            if (errorCode != null) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING is
                // handled, by hiding the spinner.
                PlaylistStatus playlistErrorStatus = PlaylistStatus.valueOf(errorCode);
                switch (playlistErrorStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
		}
	}
}

/**
 * Matches cache entries to the playlist in the background and reports whether any entry changed;
 * activity must be set before execute, since doInBackground reads it.
 */
final class CacheSyncTask extends AsyncTask {
    Audio93106 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean listUpdated = false;
        if (activity.playlist != null && activity.cacheService != null) {
            final boolean cacheEnabled = CachePolicy.isKeepingDownloads();
            final boolean autoDownload = CachePolicy.isAutoDownloading();
            final Playlist playlist = activity.playlist;
            if (activity.audioService != null) {
                Playlist serviceList = activity.audioService.getPlaylist();
                boolean isServicePlaylist = playlist.matches(serviceList);
                // When the service plays another playlist, AudioItem.empty() stands as the current
                // item, and the state update below is skipped through isServicePlaylist.
                AudioItem currentItem = (isServicePlaylist) ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int numTracks = playlist.size();
                for (int index = 0; index < numTracks; ++index) {
                    // cancel in onStop is checked once per track, so the loop stops at the next
                    // track.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String itemUri = item.uri;
                        final boolean isCurrentItem =
                            item.isSame(currentItem);
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            // if it's marked as finished but the file doesn't exist,
                            // mark it as unfinished
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                // With keeping downloads off, fileExists stays false, so every
                                // downloaded entry is marked unfinished.
                                if (cacheEnabled && activity.cacheService != null
                                    && itemUri != null && itemUri.length() > 0) {
                                    String basePath = activity.cacheService.getPath(itemUri);
                                    File fullFile = new File(basePath);
                                    fileExists = fullFile.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setFinished(itemUri, false);
                                    listUpdated = true;
                                }
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto download on, queued downloadable non-live tracks are
                            // downloaded without playing.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    // download the queued item without playing it
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                       (itemState == CacheItem.CacheState.STREAMING) ) {
                                // Only the service's current track may remain PLAYING or
                                // STREAMING; any other track in that state is set to STOPPED.
                                if (isServicePlaylist && isCurrentItem) {
                                    // the current item's state is set below
                                } else {
                                    // not the current item, so it can't be playing
                                    activity.cacheService.setStatus(itemUri,
                                        CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged when stopped.
                        if (isServicePlaylist && isCurrentItem) {
                            // set the state of the item the service is playing
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUri,
                                        CacheItem.CacheState.STREAMING);
                                    listUpdated = true;
                                } else {
                                    activity.cacheService.setStatus(itemUri,
                                        CacheItem.CacheState.PLAYING);
                                    listUpdated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUri,
                                    CacheItem.CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else {
                // no service, so only check the finished items
                int numTracks = playlist.size();
                for (int index = 0; index < numTracks; ++index) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            // if it's marked as finished but the file doesn't exist,
                            // mark it as unfinished
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheEnabled && activity.cacheService != null
                                    && itemUri != null && itemUri.length() > 0) {
                                    String basePath = activity.cacheService.getPath(itemUri);
                                    File fullFile = new File(basePath);
                                    fileExists = fullFile.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setFinished(itemUri, false);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return listUpdated;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean listUpdated = (Boolean)result;
        // A cancelled task never redraws the list, and a list with no changes is not redrawn.
        if ((!isCancelled()) && listUpdated && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
}
