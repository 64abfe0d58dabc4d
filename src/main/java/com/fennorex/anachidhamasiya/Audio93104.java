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
import android.media.AudioManager;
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

/**
 * One instance is the click listener for the transport buttons and the item-click and item-menu
 * listener for PlaylistAdapter, so refreshPlaylistView passes this for all three roles. Positions
 * from the adapter are used directly as indices into the playlist field.
 */
public class Audio93104 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String PLAYLIST_NAME = "Audio93104/playlist_523837_550641_93104";
    /**
     * Every LOAD, SAVE and EXPAND intent sent to Audio93104_PlaylistManager carries this same file
     * name, so a save writes the file a later load reads, and an expansion with
     * SAVE_AFTER_EXPANDING writes it too.
     */
    private static final String PLAYLIST_FILENAME = "Audio93104_playlist.json";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. An absent key reads
     * back as null, false or the given default, so a first start and a start without saved state
     * behave alike.
     */
    private static final String SAVED_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SAVED_START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";
    private static final String SAVED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys for the activity-private preferences written by savePlaylistState; refreshPlaylistView
     * reads the list index back to restore the scroll position whenever the adapter is set or
     * refreshed.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    private static final String SAVED_PLAYER_STATE_KEY = "playerState";
    private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";

    // dialogs
    private static final int TRACK_INFO_DIALOG                     = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog. onCreateDialog builds the view for
     * each, onPrepareDialog refills it every time it is shown, and any other id goes to the
     * superclass.
     */
    private static final int GETTING_TRACK_INFO_DIALOG             = 3;

    ///////////////////////////////////////////////////////////////////////////
    // Statics
    ///////////////////////////////////////////////////////////////////////////

    private static boolean initialized = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable hands it
     * this activity and the "material" key each time it is asked.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private Playlist playlist;

    /**
     * Remembers that refresh progress was asked for while no refresh menu item existed.
     * onCreateOptionsMenu replays showRefreshProgress when it is set, and the value survives
     * recreation under SAVED_START_PROGRESS_KEY.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the track resources turn out
     * expandable, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. onStop
     * saves and onRestart reloads or re-expands only when it is set; fixed playlists are built
     * directly in onCreate instead.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next playlist refresh or service connection starts playback at track 0 and
     * then clears it. onCreate resets it to false whatever was saved.
     */
    private boolean refreshPending;
    /**
     * The refresh menu item, or null before the menu exists and when the item was removed;
     * showRefreshProgress and hideRefreshProgress swap its action view only when it is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Feature switches for the context menu and share action. onCreateItemMenu consults them when
     * adding entries and onContextItemSelected checks them again, so turning one off both hides
     * its entry and makes its group do nothing.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // layout controls
    private SeekBar seekBar;

    // layout views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it after the adapter changes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * it is null, and onStop unregisters and clears it, which keeps registration and
     * unregistration paired one to one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Content of the track info dialog. setTrackInfo fills it, onPrepareDialog copies it into the
     * views, and onSaveInstanceState stores all of it so a recreated dialog shows the same text at
     * the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 marks the accent as not read yet; onCreate loads it from AppThemeHelper once, and it is
     * passed to getAppLabel whenever a share text needs the app name.
     */
    int accentColor = -1;
    /**
     * Last primary colour from the toolbar swatch, painted onto the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string decides whether a stop or a late now-playing broadcast blanks the title.
     */
    private String statusText;

    /**
     * Cached so updatePlayPauseButtons can toggle them without repeated lookups; when both exist,
     * that method leaves exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carry a ringtone request across the permission dialogs and the settings screen: the type is
     * 1 ringtone, 2 notification or 3 alarm, and the index is the playlist position. -1 in both
     * means nothing pending; the flow clears them when it ends or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the activity hands over its non-configuration instance for a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingConfig;

    // used to show track info
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is pending or running. It is parcelled into the saved Bundle so
     * onCreate can tell a lookup was under way, and onPrepareDialog starts the lookup from it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, if any; cancelling the progress dialog or destroying the activity
     * cancels it with interruption and clears the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that hasChangedHtml compares live streams against; when it equals the stream uri,
     * onPrepareDialog shows the info with ShoutcastMetadata.none() instead of fetching the page.
     * volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    // used to retrieve cached items so we know what tracks were cached
    private AudioCacheService cacheService;
    /**
     * Background pass over the playlist that reconciles cache records; onStop cancels it and drops
     * the reference.
     */
    private CacheStateTask cacheStateTask;
    private boolean cacheServiceBound;
    /**
     * Dropped together with cacheServiceBound when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * The bound player, taken from the binder in onServiceConnected and cleared in onDestroy.
     * Until the connection arrives it is null, so callers test it or go through
     * isPlayingCurrentPlaylist before sending actions.
     */
    private AudioService audioService;
    /**
     * serviceBinding goes true when bindService is called and stays true until onStop;
     * serviceBound goes true on connection. onStart binds only when both are false, so a
     * connection still in progress is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references looked up lazily by their setters. onStop clears trackTitleView and seekBar
     * so the next updates look them up in the current layout.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * One Toast reused by showToast; each message replaces its text, so rapid shuffle and repeat
     * toggles do not pile up separate toasts.
     */
    private Toast toast = null;

    /**
     * Both start as ARGB 0xDFFFFFFF, white at alpha 0xDF (223 of 255, about 87 percent opaque),
     * until applyThemeColors derives them from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    ///////////////////////////////////////////////////////////////////////////
    // AndromoActivity-derived
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93104_activity_title);

        // NO_ID as inflated id keeps the inflated root's own id instead of giving it one from the
        // stub; if inflation yields no view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other controls are just wired to onClick. Every lookup is null-checked
        // so a layout without one of these buttons still starts.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler lookup has no null check, so audio_main must contain it. setHasFixedSize
        // tells RecyclerView that adapter changes never alter the view's own size, so it can skip
        // a relayout on each change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppThemeHelper.getAccentColor(this);
        }

        // get saved state
        boolean gettingTrackInfo = false;
        // Restores dialog, title and refresh state. gettingTrackInfo is true when a lookup was
        // pending or the info dialog was open; it only chooses the playlist max age further down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            // The title is pushed back only when one was saved; setTrackTitle also writes it into
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean(SAVED_START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE_KEY);
        }

        refreshPending = false;
        // Three cases. With the manager idle and expandable resources, a LOAD starts and the
        // answer arrives as a broadcast. With the manager idle and fixed resources, the playlist
        // is built here at once. With the manager busy, this instance only restores its flags and
        // waits for the broadcast.
        if (!Audio93104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93104_track_types, R.array.Audio93104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info open or being fetched before recreation, 0 is passed as the max
                // age instead of 86,400,000 ms (24 × 60 × 60 × 1000).
                long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L; // 24 hours
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Fixed resources become a Playlist right here: the files, titles, descriptions
                // and types arrays are read, the persisted shuffle and repeat modes are applied,
                // and the list is shown without involving the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio93104_track_files,
                        R.array.Audio93104_track_titles,
                        R.array.Audio93104_track_descriptions,
                        R.array.Audio93104_track_types);
                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a first start the flags are worked out from the resources; after recreation the
            // values restored from the Bundle above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio93104_track_types, R.array.Audio93104_track_files);
            }

            // Only an expansion in progress shows the refresh spinner; a plain load runs without
            // it.
            if (Audio93104_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // displayRotation keeps the rotation read at creation; without a display it stays at -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // runs it again when a swatch colour arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Scroll position and player state go to preferences on every pause, so they outlast the
        // process even if it is killed while in the background.
        super.onPause();

        savePlaylistState();

        // Cleared after every pause; onRetainCustomNonConfigurationInstance sets it only during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the lookup if it is running, and clearing both fields leaves no
        // pending item behind. The service reference is dropped here since onStop has already
        // unbound the connection.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled only when a lookup is pending; onCreate reads the absent key as
        // null, which means no lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The offset is read from the live dialog only while it is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // refreshing goes under the start-progress key, so a spinner that was waiting for the menu
        // is shown again after recreation.
        outState.putBoolean(SAVED_START_PROGRESS_KEY, refreshing);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed by requestStoragePermission; a
        // grant applies the stored pendingTrackIndex, while a denial or a cancelled request with
        // empty results does nothing. Other codes are passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, handled here or not, so the next request starts with nothing
        // pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children. OK and cancel both clear
            // showingTrackInfo, so the saved state no longer marks the dialog as open.
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
            } break;

            // Cancelling the spinner while a task runs cancels it, forgets the track and removes
            // the dialog, so the next showDialog builds a new one. With no task running, a cancel
            // leaves the state alone.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Views are filled only while showingTrackInfo is set. The title section always shows,
            // with track_has_no_title for a null or empty title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, the stream section and the description all follow one
                // pattern: a non-empty value shows heading, divider and text together, and null or
                // empty hides all three. Any view absent from the layout is skipped.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text;
                            // ScrollView clamps scrollTo to its content height, so scrolling
                            // before layout would lose the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Preparing this dialog is what starts the lookup: the track-info menu entry stores
            // pendingTrackItem and calls showDialog, which leads here. Live streams, assets and
            // local files each use a different task, and each task reports through a listener or
            // callback built with this activity and the item.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // show track info
                if (trackItem.trackType.isLiveStream()) {
                    // get html file and parse it
                    if (hasChangedHtml(trackItem.uri)) {
                        // Reached when the stream uri differs from lastBadHtml; an equal uri goes
                        // to the else branch and shows the info at once with no stream metadata.
                        pendingTrackItem = trackItem;
                        AudioResolveListenerOne resolveListener =
                                new AudioResolveListenerOne(this, trackItem);
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(resolveListener);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastMetadata.none());
                    }
                } else {
                    // Assets and local files share one callback. For assets the path is relative
                    // to the playlist folder: folder "music" with uri "a.mp3" opens "music/a.mp3",
                    // while a null or empty folder opens the uri as given.
                    pendingTrackItem = trackItem;
                    TrackInfoCallbackOne callback = new TrackInfoCallbackOne(this, trackItem);
                    if (trackItem.isAsset()) {
                        // get info from the asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset does not exist or is stored
                            // compressed in the package; the catch then clears the lookup and
                            // posts the fallback runnable.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackOne(this, trackItem));
                            }
                        }
                    } else {
                        // get info from the file
                        LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask(callback);
                        trackInfoTask = localFileInfoTask;
                        localFileInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // tried to get the track info, but we don't have a media item
                handler.post(new TrackInfoErrorNotifierOne(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked. An EXPANDED status starts a new expansion,
        // SAVED starts a load capped at a day, and any other status leaves the current list alone;
        // the ad banner is reset first.
        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus status = Audio93104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L; // 24 hours
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read each start, so a choice changed elsewhere while this screen was stopped is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the player service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is raised before bindService so a repeated onStart does not bind
            // twice while the connection is pending. BIND_AUTO_CREATE creates the service if it is
            // not running; onServiceConnected later sets serviceBound.
            serviceBinding = true;
            Intent intent = new Intent("com.fennorex.anachidhamasiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register the app to receive intents from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.anachidhamasiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The three receivers are created and registered only when their fields are null,
            // which they are after onStop has run.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register to receive intents from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register to receive intents from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update the playbar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager is asked to save only when it is not already saving or expanding; fixed
        // playlists are not written here.
        if (playlistExpandable) {
            // save the file in the background
            if (!Audio93104_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // stop the task that checks if tracks are cached
        if (cacheStateTask != null) {
            // cancel(true) ends the cache pass; its loop checks isCancelled between rows, and a
            // cancelled task skips onPostExecute.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // release the player service connection
        if (serviceBound || serviceBinding) {
            // Unbinding here is paired with the bind in onStart, also while it is pending.
            // Receivers are dropped and set to null, so onStart registers them again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceConnected starts the blinking again when the player is still paused.
        if (blinkController != null) {
            blinkController.stop();
        }
        // The blink may stop in its hidden phase, so the time label is forced visible.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // stop listening for broadcast messages
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and updateSeekBar look the views up again after the next start.
        // hideRefreshProgress also resets refreshing, so a refresh still running is not shown
        // again by onCreateOptionsMenu.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means the swatch gave no colour: the controls keep their background, and
        // applyThemeColors receives titleTextColor, falling back to the toolbar theme when that is
        // also -1.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If settings are now
        // writable and a request is still pending, the flow continues to the storage permission;
        // if not writable, the pending request is dropped. Other codes go straight to the
        // superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with the share icon; otherwise it
        // is removed from the menu.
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
            // remove the share menu option
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so the spinner has a place to go; a refresh started
        // before the menu existed is shown now through the refreshing flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        ///////////////////////////////////////////////////////////////////////////
        // shuffle mode
        ///////////////////////////////////////////////////////////////////////////

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu modeMenu = menuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry and any other shuffle mode checks the on entry.
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = modeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        // repeat mode
        ///////////////////////////////////////////////////////////////////////////

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu modeMenu = menuItem.getSubMenu();
            if (modeMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode not listed checks the off entry.
                switch (mode) {
                    case OFF:        itemId = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:  itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all;    break;
                    default:         itemId = R.id.repeat_mode_off;    break;
                }
                MenuItem modeItem = modeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Share text: with a prepared service, the now-playing text unless empty or equal to
            // no_track, followed by the uri of a web item; else the playlist's current item
            // through getNowPlayingText; with neither, the app name. E.g. now playing "Song" on a
            // web item with uri u gives listening_to("Song") + " " + u.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;

            // Scroll position and player state are saved first, then the manager rebuilds the list
            // from resources; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
            } break;

            case R.id.shuffle_mode_on:  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);    handled = false; break;
            case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;

            // Repeat entries need a playlist; without one the item is left unhandled and goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            } break;
        }

        // The superclass sees the item only when no case marked it handled.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the service this playlist, clears the start offset and sends the play action
        // for the current index, or 0 without a playlist. Before the service connects, play, pause
        // and stop do nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it plays this playlist; otherwise
            // only the local current index moves and the rows are redrawn, so a later play starts
            // from the new position.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // use the opposite
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode previousMode = getRepeatMode();

            switch (previousMode) {
                case ALL_TRACKS:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                }
                    break;

                case OFF:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        // Entries encode the track position as item id and the action as group id (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info), which onContextItemSelected reads back. A
        // position outside the playlist gets no entries and no title.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                // build the context menu for this track
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    // set the context menu title to the track title
                    menu.setHeaderTitle(item.title);

                    // add a track info menu item
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // add a "set ringtone" item to the context menu if the device is a phone
                if (ringtoneMenuEnabled && isCellPhone()) {
                    // Offered only when isCellPhone reports a phone radio; setRingtone checks this
                    // again for the ringtone type.
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }

                // add notification sound item to the context menu
                if (notificationMenuEnabled) {
                    menu.add(2, pos, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                // add alarm sound item to the context menu
                if (alarmMenuEnabled) {
                    menu.add(3, pos, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                // add share item to the context menu
                if (shareMenuEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // get context menu item track info from its index
        int trackIndex = item.getItemId();
        // The item id carries the track position; -1 marks an entry not tied to a track, which the
        // superclass handles.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // get the group id
        int groupId = item.getGroupId();
        switch (groupId) {
            // set as ringtone
            case 1: {
                // With write-settings access the storage permission step follows at once; without
                // it the user is sent to the system settings screen first, and onActivityResult
                // resumes the flow on return.
                if (ringtoneMenuEnabled) {
                    // if we can modify system settings, then we can set the ringtone
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
            } break;

            // set as notification sound
            case 2: {
                if (notificationMenuEnabled) {
                    // if we can modify system settings, then we can set the notification sound
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
            } break;

            // set as alarm sound
            case 3: {
                if (alarmMenuEnabled) {
                    // if we can modify system settings, then we can set the alarm sound
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
            } break;

            // share item
            case 4: {
                // getNowPlayingText already wraps the text in listening_to; an empty result,
                // meaning the track has neither title nor uri, falls back to naming the app.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = getNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppThemeHelper.getAppLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;

            // track info
            case 6: {
                // The track is stored and the progress dialog opened; onPrepareDialog then starts
                // the lookup for it.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            } break;

            // download from context menu
            case 11: {
                // Group 11 downloads with autoplay and 12 without. With the cache service bound
                // the request goes straight to it; otherwise an equivalent DOWNLOAD intent starts
                // AudioCacheService with the uri and the autoplay flag.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // only downloadable items that aren't live streams
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.fennorex.anachidhamasiya.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                    }
                }
            } break;

            // download from context menu, don't autoplay
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // only downloadable items that aren't live streams
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.fennorex.anachidhamasiya.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
            } break;

            // cancel download
            case 13: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
            } break;

            // play the track at the context menu item position
            case 14: {
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                playTrackAt(trackIndex);
            } break;

            // play the track at the context menu item position
            case 15: {
                playTrackAt(trackIndex);
            } break;

            // pause the track at the context menu item position
            case 16: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; the start offset and the resume flag are cleared before
                // the action is sent.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } break;

            // stop the track at the context menu item position
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;

            // seek to the beginning of the track at the context menu item position
            case 18: {
                // Rewind: on the current track the player seeks to 0 and, with a bound cache
                // service, the cached progress is zeroed; on other rows only the cached progress
                // is zeroed, and without a cache service nothing changes. Rows are redrawn only
                // after a change.
                if (audioService != null && playlist != null) {
                    boolean needUpdate;

                    boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlayingCurrent) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        needUpdate = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        needUpdate = true;
                    } else {
                        needUpdate = false;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // remove from cache and delete
            case 19: {
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fennorex.anachidhamasiya.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
            } break;

            default: {
                handled = super.onContextItemSelected(item);
            } break;
        }

        // A handled group returns true even when its switch was off and nothing happened, so the
        // superclass never sees those groups.
        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the single Toast is created on first use.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preferences take precedence: the stored name is parsed with valueOf and defaults to
        // SEQUENTIAL when the key is absent. A stored name that is not a ShuffleMode constant
        // makes valueOf throw IllegalArgumentException. The playlist and service values are
        // consulted only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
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

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: preferences with OFF as default, then the playlist, then
        // the service, and finally OFF when no preferences object is returned; an unknown stored
        // name makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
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
     * True only with a bound service whose playlist matches this one under Playlist.matches;
     * service broadcasts, the seek bar and the play/pause buttons are all gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the activity's list and to the service's list. The service list is
     * reshuffled only when it does not share its order with the activity's list, so a shared order
     * is not shuffled twice. The mode is then committed to preferences, where getShuffleMode reads
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null && audioServicePlaylist.sharesOrderWith(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // set in preferences
        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist by field; the mode is
     * then committed under REPEAT_MODE, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // set in preferences
        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up on every call, so a layout without the indicator makes this method do nothing.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode)
            {
                // SEQUENTIAL is drawn in inactiveColor and SHUFFLE in activeColor.
                // applyThemeColors must have set both colours before this runs.
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            // OFF uses inactiveColor, while ONE_TRACK and ALL_TRACKS use activeColor. ONE_TRACK
            // also swaps in the single-repeat icon.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void playTrackAt(int index)
    {
        // The index moves first, so a tap changes the current position even when playback cannot
        // start yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a position the adapter does not hold leaves playback
        // unstarted.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Playback starts only with an item and a bound service: the service gets this playlist
        // and a zero offset without resume, then the play action for the index. trackTitleView is
        // cleared so the next title update looks the view up again.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // don't try to resume at last-played position
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio93104.this, audioService.getClass());
            intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // When not bound, the same play intent doubles as the bind intent, and
            // onServiceConnected refreshes the seek bar once the connection arrives.
            if (!serviceBound) {
                // connect to the player service
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the seekbar even if we didn't start up a service
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the share line. Title "T" with album "A", artist "B" and year "Y" gives "T (A, B,
     * Y)"; only artist and year give "T (B, Y)"; only a year gives "T (Y)". A web item then gets a
     * space and its uri. Without a title the uri alone is used, and an item with neither yields an
     * empty result.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri == null || uri.length() == 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = item.uri;
                }
            }
        } else {
            nowPlaying = "";
        }

        // A non-empty result is wrapped in listening_to; an empty one stays empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // ShoutcastMetadata.none() is compared by identity and treated like null. Either way there is
        // no stream status block and the title is shown alone.
        if (metadata != null && metadata != ShoutcastMetadata.none()) {
            // With metadata the title is the track title, a blank line, and the stream's song
            // title when it has one. The stream section lists online or offline (any status other
            // than 0 counts as online), current and unique listeners, peak, maximum and bitrate,
            // one per line.
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those dialog sections stay hidden; only
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then through the main-thread handler removes the spinner,
     * fills the fields, resets the scroll to the top and opens the info dialog. Since all view
     * work is posted, a task finishing on a worker thread can call it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called once the track info fields are filled: a newly opened dialog starts at the top, as in
     * showTrackInfo. onPrepareDialog fills the dialog's views from the fields.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the finished track info lookup, so it is not restarted on recreation.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * False for a null or empty uri or an unbound cache service; otherwise true when a file exists
     * at the cache path for the uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist field with
     * the manager's current playlist, apply the persisted modes, sync it with the player and
     * redraw. NOT_LOADED starts an expansion, SAVED needs nothing, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart the player with the new playlist if needed
                boolean matchingPlaylist = false;
                // The match is tested against the old playlist before it is replaced; a service
                // with no playlist counts as matching, so it is handed the new one below.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        matchingPlaylist = true;
                    }
                }

                // check for persisted state; the loaded playlist probably just
                // has default (sequential and no repeat) values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio93104_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded list is also saved back right away; the EXPANDED branch skips that
                    // because the EXPAND intent already asks the manager to save after expanding.
                    // A null list from the manager leaves everything as it was.
                    playlist = loadedPlaylist;

                    // set repeat and shuffle mode before syncing with player
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with player and refresh view
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the file in the background
                    savePlaylist();

                    // audioService is non-null here, since matchingPlaylist can only be true when
                    // it was set.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateSeekBar();

                    // A player paused on this playlist gets the blinking elapsed time back, as in
                    // onServiceConnected.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            } else if ("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // restart the player with the new playlist if needed
                boolean matchingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        matchingPlaylist = true;
                    }
                }

                // check for persisted state; the loaded playlist probably just
                // has default (sequential and no repeat) values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio93104_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // set repeat and shuffle mode before syncing with player
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with player and refresh view
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here, the file has been saved to the device
            } else if ("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf requires a PlaylistStatus constant name; only ERROR_EXPANDING changes
                // the UI.
                String status = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // These broadcasts are only meaningful for the current playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist, and every broadcast before the service
                // connects, are dropped here.
                return;
            }

            if ("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.STATE");
                intent.getIntExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; null makes valueOf throw
                // NullPointerException and an unknown name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing title and the pause button at once and
                    // zeroes the progress, before the track reports any position.
                    case Preparing:
                        // display the track title immediately
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    // updateSeekBar re-reads duration and position and, since the player is
                    // playing, schedules the one-second progress polling.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the elapsed time blinks instead of being polled.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // The bar may have been cleared in onStop, so it is looked up again. The
                        // title is blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar reference is held, for example
                // after onStop cleared it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fennorex.anachidhamasiya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeCurrentText(TimeFormatter.format(position));
                }
            }
            else if ("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the player is stopped is blanked
                // instead, unless the title already reads no_track, matching the Stopped branch
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // no currently playing track info
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.fennorex.anachidhamasiya.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves it.
                String errorMessage =
                        intent.getStringExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Binding callbacks for the player service; the service object comes from the ServiceBinder's
     * reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // audioService is set before the calls below, so updateSeekBar and the indicator
            // updates see the connected service.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that was paused while this activity was stopped gets the blinking time
            // label back.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service already plays a non-empty list that matches ours, the activity
            // adopts the service's instance. Both then share one current index and order. If the
            // service has no tracks, it is handed the activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        // don't resume with the seek position from the file
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is repointed so the rows show the adopted list rather than
                        // the one it was built with.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                }

                // With a list in place, a pending refresh starts the first track now and clears
                // the flag.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the persisted modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // On connect the cache service is stored and asked to queue a save under
            // Audio93104_cache.dat; on disconnect the bound flag and pendingLoader are cleared,
            // while cacheService keeps its reference.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();

            cacheServiceBound = true;

            cacheService.queueSave("Audio93104_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // toggles the current time text to make it blink
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips blinkVisible, so successive ticks alternate; since blinkVisible
            // starts false, the first tick hides the label. A null label leaves the phase
            // unchanged.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops when the service is gone. Otherwise, while a seek bar is held, it shows the
            // position, or 0:00 when it is -1, and reschedules itself every 1000 ms only while the
            // player is playing, so pausing ends the polling.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);

                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setTimeCurrentText(String timeText)
    {
        // The label is looked up on first use and cached; setTimeTotalText below does the same for
        // the total.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotalText(String timeText)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Removes the spinner from the refresh item when present and clears the pending flag, so
     * onCreateOptionsMenu will not show it again.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    /**
     * Without a menu item yet the request is remembered in refreshing, which onCreateOptionsMenu
     * replays once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            // show the progress once the menu item is available
            refreshing = true;
        }
    }

    /**
     * Starts the manager's LOAD for the shared file with the given max age. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver
     * expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.LOAD",
                null,
                this,
                Audio93104_PlaylistManager.class);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.SAVE",
                null,
                this,
                Audio93104_PlaylistManager.class);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist to save is handed over through
        // setCurrentPlaylist first.
        Audio93104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93104_PlaylistManager.class);
        // A playlist with path, policy, modes and owner but built without fromResources is
        // registered with the manager before the EXPAND intent, which carries the resource ids of
        // the four track arrays and asks for a save afterwards. The result arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio93104_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93104_track_files);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93104_track_titles);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93104_track_descriptions);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93104_track_types);
        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now, or is remembered until the menu exists.
        showRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as context and as both listeners, and
     * afterwards only swaps its playlist. It then scrolls to the row saved by savePlaylistState,
     * or row 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio93104));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the player is stopped, or paused on a
            // different playlist; a player paused on this playlist is left alone. Once a list and
            // service exist the flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean matchingPlaylist = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matchingPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private boolean isCellPhone() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device without
        // one.
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
            } break;
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index, each failure showing its own
     * toast. Live streams are refused for every type, and the ringtone type is refused without a
     * phone radio; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // notify the user that the ringtone wasn't set because
            // external storage isn't available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible or the
            // list is empty, is stored as 0. These preferences belong to this activity, and commit
            // writes them synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(SAVED_LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        ed.putString(SAVED_PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(SAVED_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The type doubles as the request code (1, 2 or 3), which onRequestPermissionsResult maps back
     * to a ringtone type. With the permission already held, setRingtone runs directly and the
     * pending state is cleared.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the yes/no dialog comes first and only yes
            // requests the permission, with the stored type as request code; no or cancel drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio93104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Yes opens the system write-settings screen for this package with request code 50, and
     * onActivityResult rechecks on return; no or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennorex.anachidhamasiya"));
                                startActivityForResult(intent, 50);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Moves the player onto a freshly loaded or expanded playlist while keeping the track it is
     * on. If the player's playlist is the field `playlist` itself, no index is remapped. If it is
     * not, and does not match the new list, the method returns before setPlaylist, and the player
     * keeps its own list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginUpdate();
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only if its item is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by indexOf and then by uri; for example a track at 5 in the old list and at
                    // 3 in the new one yields 3.
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServiceTrackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceTrackItem = audioService.getCurrentItem();
                        if (audioServiceTrackItem != null) {
                            audioServiceTrackIndex =
                                    newPlaylist.indexOf(audioServiceTrackItem);
                            if (audioServiceTrackIndex == -1) {
                                // try to find track by its uri
                                audioServiceTrackIndex =
                                        newPlaylist.indexOfUri(audioServiceTrackItem.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }

                    // An index of -1, when the track is not found, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }

                // make sure the playlist gets the right state as well
                newPlaylist.playerState = audioService.getState();
            }

            // With no playlist in the service, the new one is handed over without remapping or
            // player state.
            audioService.setPlaylist(newPlaylist);

            // don't resume with the seek position from the file
            // since we just loaded a completely new playlist
            audioService.startOffset = 0;
        }
    }

    /**
     * The bar is looked up again on every call. It stays disabled until the service plays this
     * playlist; then, for a prepared track, its maximum becomes the duration so progress and
     * position share one scale, and a -1 position or duration shows as 0:00.
     */
    private void updateSeekBar()
    {
        // get a reference to the playbar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // just disable the playbar if there's no audio service yet
                // or if it is a different playlist
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // update the track title if necessary
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the seek position
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);

                        setTimeCurrentText("0:00");
                    }

                    // update the total duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeFormatter.format(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }

                    // update the progress indicator at regular intervals
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; a later Playing broadcast calls this
                        // method again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // register a listener to update the playbar position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // The listener is replaced on each call. Only user drags seek, and only while
                    // this playlist plays; the elapsed label follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the service's playing flag, which updatePlayPauseButtons passes
                // through the playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A true argument is lowered to false unless the service plays this playlist, so playback
        // of another list shows the play button here.
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is absent, so onSaveInstanceState still keeps
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean hasChangedHtml(String html) {
        // False for null; otherwise true when the uri differs from lastBadHtml, including when
        // lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * -1 means no toolbar colour was given, so the colour comes from the toolbar theme.
     * inactiveColor starts as activeColor and is replaced by the theme's secondary colour when a
     * theme is found.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            }
        } else {
            activeColor = primaryColor;
        }

        // Play, pause, prev, next and the three text views take activeColor; shuffle and repeat
        // start in inactiveColor until their indicator methods recolour them by mode.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarTheme),
                    activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // updates the cache state of each playlist track in the background
    final class CacheStateTask extends AsyncTask {
        /**
         * doInBackground dereferences this field on the worker thread, so it must be set before
         * execute.
         */
        Audio93104 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist row off the main thread and reconciles cache records:
            // downloaded entries whose file is gone, or whose keeping is off, are marked
            // unfinished; with a bound player, queued entries download when auto-download is on,
            // PLAYING or STREAMING marks on other rows become STOPPED, and the current row gets
            // STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether to redraw.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isKeepingDownloads();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloading();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, rows are compared with AudioItem.empty(), and
                    // playingThisPlaylist being false sends every cached PLAYING or STREAMING mark
                    // to STOPPED.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked between rows, so onStop's cancel ends the pass early,
                    // keeping the changes already made.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSame(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // With cacheEnabled false every downloaded record is marked
                                // unfinished, even when its file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when not cancelled and a record changed; the Boolean is the value
            // doInBackground returned.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
