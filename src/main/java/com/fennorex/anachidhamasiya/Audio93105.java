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
 * The activity is the click listener for the control buttons. Through the PlaylistAdapter built in
 * refreshPlaylistView, it is also the row click and row context-menu listener, so onItemClick and
 * onCreateItemMenu receive positions that are used directly as playlist indexes.
 */
public class Audio93105 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ItemMenuListener
{


    private static boolean firstRunFlag = true;

    /**
     * One instance shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();



	/**
	 * The list shown on screen. It stays null until onCreate builds it from resources or a manager
	 * broadcast delivers one. When onServiceConnected finds that the service's list matches it, it
	 * is replaced by the service's own instance, so both then share one current index and player
	 * state.
	 */
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Filled by audioConnection.onServiceConnected from the binder and cleared in onDestroy; the
	 * connection arrives only after onStart has returned, so most uses test it for null first.
	 */
	private AudioService audioService;


	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
	 * reads it to decide whether it has to bind again.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection arrives, so a second onStart
	 * does not bind twice; onStop unbinds when either this or serviceBound is set, then clears
	 * both.
	 */
	private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection once it is connected. When it is null, the context-menu download and
	 * delete paths send an intent to AudioCacheService instead, and the reset and cancel paths
	 * skip their cache step.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background pass that realigns cache states with the playlist; onStop cancels it and drops
	 * the reference.
	 */
	private CacheSyncTask metadataTask;
	private PlaylistLoader cacheStatusMonitor;
	/**
	 * Starts as STREAM and is replaced in each onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    

	/**
	 * Feature switches: the first three gate the ringtone, notification and alarm context-menu
	 * entries and their handling, shareEnabled gates sharing a row, and shareAsAction decides
	 * whether the toolbar share item is pinned or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * The visibility the next blinker tick applies to the current-time label; each tick applies it
	 * and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it can touch dialogs and views whatever thread posts them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is open; the dialog's OK and cancel handlers clear it, and it survives
	 * recreation through the saved bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. Context-menu group 6 sets it before showDialog(3),
	 * and onPrepareDialog(3) reads it to pick a fetch task. It is parcelled under
	 * "GettingTrackInfo", and onCreate treats its presence as a fetch in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewErrorPage: a live-stream uri equal to this value counts as already seen, so
	 * dialog 3 skips the HTML fetch and shows the item without stream metadata. Saved and restored
	 * under the key "LastBad7Html".
	 */
	volatile String lastErrorPage;
	/**
	 * Vertical scroll of the track-info dialog's scroll view; zeroed for each new result and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for dialog 2's sections, written by showTrackInfo and kept in the saved bundle;
	 * onPrepareDialog hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	String trackInfoShoutcast;
	String trackInfoDescription;


	
	/**
	 * Display rotation read once in onCreate; it stays -1 when no display is returned.
	 */
	private int initialRotation = -1;
	/**
	 * Created on first use by showToast and reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * Primary colour from onToolbarSwatchReady, used to tint the controls bar.
	 */
	private int swatchColor;

	/**
	 * -1 means not yet resolved; onCreate fetches it from AppThemeHelper, and it is passed to
	 * getAppLabel when building the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Tint for the play, pause, previous and next buttons, the time labels and the mode icons in
	 * their enabled state; applyThemeColors recomputes both this and inactiveColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat icons in their off state.
	 */
	private int inactiveColor = 0xDFFFFFFF;


	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is absent, so it can
	 * be saved and restored. The state receivers compare it with the no_track string before
	 * blanking the title.
	 */
	private String statusText;

	/**
	 * The toolbar refresh item, or null when the menu is not built yet or has no refresh action;
	 * showProgressIndicator swaps its action view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu shows
	 * the spinner then, and the flag survives recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; it is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays; when true, loading,
	 * expanding and saving the list go through the manager service.
	 */
	private boolean playlistExpandable;


	/**
	 * When set, the first point at which both the list and the service are ready plays track 0;
	 * onServiceConnected and refreshPlaylistView each clear it once they act on it.
	 */
	private boolean pendingAutoPlay;


	/*
	 * Pending request representing a request to set a
	 * sound from an earlier onContextItemSelected() call.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm, or -1 when nothing is pending; the same
	 * number serves as the storage-permission request code, so onRequestPermissionsResult can map
	 * the answer back.
	 */
	private int pendingRequestCode = -1;
	
	/* Lifecycle */ 
	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// Runs first, as the Activity contract requires, before any view lookup below.
		super.onCreate(savedInstanceState);
        
        
		setToolbarTitle(R.string.Audio93105_activity_title);
		
		
		// Replaces the music_controls stub with the controls layout; NO_ID leaves the inflated
		// root with whatever id its own layout gives it instead of overriding it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if(controls == null)
            {
                
                // We can only manage the player if present:
                stub.setVisibility(View.GONE);
            }
        }
		
		// Buttons are looked up only when not already held and wired only if present, as the
		// controls layout may lack any of them.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if(buttonPrev != null)
			buttonPrev.setOnClickListener(this);
		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if(buttonNext != null)
			buttonNext.setOnClickListener(this);

		
		ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonShuffle != null)
			buttonShuffle.setOnClickListener(this);
		
		ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(buttonRepeat != null)
			buttonRepeat.setOnClickListener(this);
        
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size; the
		// adapter itself is attached later in refreshPlaylistView.
		trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
		
		// The accent colour is resolved only once. It is used for the share fallback text.
		if(accentColor == -1)
			accentColor = AppThemeHelper.getAccentColor(this);


        // True when the saved state shows a track-info fetch in flight or dialog 2 open; it
        // switches the playlist load below to a maximum age of 0 instead of one day.
        boolean playFlagUpdate = false;

        // Restores what onSaveInstanceState wrote, key for key.
        if(savedInstanceState != null)
        {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            playFlagUpdate = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title view.
            if(statusText != null)
                setTrackTitle(statusText);
            
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }

        pendingAutoPlay = false;

		// If the manager is already loading or expanding, no second request is sent; the playlist
		// then stays null until the manager's broadcast arrives.
		if(!Audio93105_PlaylistManager.isLoadingOrExpanding(this))
		{

			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio93105_track_types,
				R.array.Audio93105_track_files
			);
			
			// An expandable list keeps the refresh action and is requested from the manager. The
			// maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day) on a plain start, and 0
			// when track info was being fetched or shown, for example after a rotation with dialog
			// 2 open.
			if(playlistExpandable)
			{

				needRefreshAction = true;
				loadPlaylist(
					(!showingTrackInfo && !playFlagUpdate) ?
						86400000L :
						0L
				);
			}
			else
			{
                // Build the playlist directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The path and the four resource arrays define the list; shuffle and repeat modes
				// come from shared preferences, so the list starts in the modes last chosen.
				builder.path = "Audio93105/playlist_523837_550641_93105";
				Playlist.PlaylistExpander expander = builder.fromResources(
					this,
					R.array.Audio93105_track_files,
					R.array.Audio93105_track_titles,
					R.array.Audio93105_track_descriptions,
					R.array.Audio93105_track_types
				);
				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
                
                // Creates or updates the adapter at once, since no manager broadcast follows on
                // this path.
                refreshPlaylistView();
			}
		}
		else
		{
			
			// Only a fresh start recomputes these flags; after recreation the restored values
			// stand.
			if(savedInstanceState == null)
			{

				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio93105_track_types,
					R.array.Audio93105_track_files
				);
				needRefreshAction = playlistExpandable;
			}


			// A running expansion gets the spinner; if the menu is not built yet,
			// showProgressIndicator sets progressRunning instead.
			if(Audio93105_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdBannerHelper.setup(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));


        // Records the starting rotation; getDefaultDisplay may return null, which leaves the field
        // at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			initialRotation = display.getRotation();
		
		

		// -1 selects the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When pinned, the share item shows as an icon in the toolbar; otherwise it is removed
		// from the menu.
		if(shareAsAction)
		{

			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
		
			menu.removeItem(R.id.share);
		}
		
		// Keeps the refresh item only for expandable playlists, and shows a spinner that was asked
		// for before the item existed.
		if(needRefreshAction)
		{

			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressRunning)
				showProgressIndicator();
		}
		else
		{
		
			// Cleared so showProgressIndicator and hideProgressIndicator do not touch an item that
			// is no longer in the menu.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Checks the submenu entry that matches the stored mode: SEQUENTIAL checks "off", and any
		// other shuffle mode checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				MenuItem modeItem = shuffleMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on
				);
				if(modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				int modeId;
				// OFF and any mode not listed both check the "off" entry.
				Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
				
				MenuItem modeItem = repeatMenu.findItem(modeId);
				if(modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Fills the track-info fields from an item and optional stream metadata. Without metadata, or
	 * with the none() value, the title is the item's own and the stream text is empty, which hides
	 * that section. With metadata, a non-empty song title is added after a blank line: item
	 * "Radio" with song "Tune" gives "Radio", an empty line, then "Tune". Artist, album and year
	 * are set to empty, so their sections stay hidden.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		if(metadata == null || metadata == ShoutcastMetadata.none())
		{
			
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			
			String lineSep = System.getProperty("line.separator");
			
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			
			// The stream text stacks status, current and unique listeners, peak, maximum and
			// bitrate, one per line; any non-zero status reads as online.
			trackInfoShoutcast = (metadata.status != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) + lineSep +
				getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners
				) + lineSep +
				getString(R.string.metadata_peak_listeners,
					metadata.peakListeners
				) + lineSep +
				getString(R.string.metadata_max_listeners,
					metadata.maxListeners
				) + lineSep +
				getString(R.string.metadata_bitrate,
					metadata.bitrate
				);
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}


	/**
	 * Called once the track info fields are filled: a newly opened dialog starts at the top, as in
	 * trackInfoTaskDone. onPrepareDialog fills the dialog's views from the fields.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the finished track info fetch, so it is not restarted on recreation.
	 */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Receives a finished fetch. The task fields are cleared at once, so onSaveInstanceState no
	 * longer records a fetch in progress. The dialog work is posted to handler and runs on the
	 * main thread: the progress dialog is removed, the fields are filled, the scroll is reset and
	 * dialog 2 is shown, and its onPrepareDialog renders the fields.
	 */
	void trackInfoTaskDone(final AudioItem item, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					
					// removeDialog discards the progress dialog instead of only hiding it, so the
					// next showDialog(3) builds a new one.
					removeDialog(3);
					
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewErrorPage(item.uri);
				}
			});
		}
	}
	
	@Override
	protected void onRestart()
	{
		// On return from the stopped state, an expandable playlist is refreshed from the manager.
		// An EXPANDED status starts a new expansion, and a SAVED status starts a load with a
		// one-day maximum age. Any other status leaves the current list as it is.
		super.onRestart();



		if(playlistExpandable)
		{

			AdBannerHelper.reset();
			
			PlaylistStatus playlistStatus = Audio93105_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{

				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{

				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onStart()
	{

		super.onStart();



		// Re-read on each start, so a player-type change made while this screen was hidden applies
		// when it returns.
		playerType = PodcastPreferences.getPlayerType(this);


		// BIND_AUTO_CREATE creates the service if it is not running, and the connection arrives
		// later through audioConnection; serviceBindRequested blocks a second bind in the
		// meantime.
		if(!serviceBound && !serviceBindRequested)
		{

			serviceBindRequested = true;
			Intent intent = new Intent("com.fennorex.anachidhamasiya.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		// Each receiver is registered once per start and unregistered and nulled in onStop, and
		// the null checks keep the two calls paired.
		if(audioServiceReceiver == null)
		{
			
			// Playback events (state, now-playing text, position, track change and error) are
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
        

		if(ringtoneReceiver == null)
		{
			

			// Results of SetRingtoneService, handled by SetRingtoneReceiver.
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		
		if(playlistReceiver == null)
		{

			// Outcomes of the playlist manager's load, save and expand requests, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}


		// While audioService is still null this only disables the seek bar; onServiceConnected
		// calls it again once the service is set.
		updateSeekBar();

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the expandable playlist through the manager, unless the manager is already saving
		// or expanding; expansions from this screen are started with SAVE_AFTER_EXPANDING set.
		if(playlistExpandable)
		{
			
			if(!Audio93105_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// doInBackground checks isCancelled between items, and after cancel AsyncTask runs
		// onCancelled instead of onPostExecute, so no redraw follows.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, matching
		// the earlier bindService call.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// onServiceConnected starts the blinking again when the player is still paused.
		stopBlinking();


		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}


		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		
		// Cleared so the next lookup finds the current view; a null titleView also makes
		// updateSeekBar reload the title from the service.
		titleView = null;
		seekBar = null;
		
		// Removes any spinner and clears progressRunning, so a rebuilt menu does not show it
		// again.
		hideProgressIndicator();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	protected void onPause()
	{

		super.onPause();


		// Stores the first fully visible row, the player state and the current track each time the
		// screen loses focus.
		savePlaybackState();

		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change keeps the instance.
		retainingInstance = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		
		
		// A running track-info fetch is cancelled and its pending item dropped, since the screen
		// that would show it is going away.
		if(trackInfoTask != null)
		{
			
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		
		
		// The binding is undone in onStop; here only the reference is dropped.
		audioService = null;
		
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Every key written here is read back in onCreate under the same name.
		if(pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		
		savedInstanceState.putString("LastBad7Html", lastErrorPage);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing and its view exists;
		// otherwise the key is not written and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private boolean retainingInstance;
	
	/**
	 * Marks that a configuration change is keeping this instance; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkColor)
	{

        // -1 means no primary colour was found; the bar then keeps its background and only the
        // theme colours are reapplied.
        if(primaryColor != -1)
        {

			swatchColor = primaryColor;

			// Tint the controls bar with the toolbar swatch color
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		


		// darkColor becomes the active tint; -1 again falls back to the toolbar theme.
		applyThemeColors(darkColor);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
		
	}


	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service object itself, so the calls below go
			// straight to it within this process.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;


			// Now that the service exists, the seek bar can be enabled and set to the current
			// position.
			updateSeekBar();




			// A paused service restarts the blinking that onStop turned off.
			if(audioService.getState() == AudioService.PlaybackState.Paused)
			{

				startBlinking();
			}



			// Reconciles the two lists. A non-empty service list that matches ours replaces ours,
			// so activity and service share one object and its current index. An empty or absent
			// service list is replaced by ours. A non-empty service list that does not match is
			// left alone, and the service keeps it.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{

					if(playlist.matches(servicePlaylist))
					{

						playlist = servicePlaylist;
						audioService.startOffset = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);


					}
				}
				else
				{

					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setResumePlayback(false);
				}
				
				// A deferred autoplay request plays the first track now that both the list and the
				// service exist.
				if(pendingAutoPlay)
				{

					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// The icons follow the stored modes.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			
			// Same binder pattern as the audio service; once connected, the cache index is loaded
			// from "Audio93105_cache.dat".
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;


			cacheService.loadCache("Audio93105_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The status monitor is dropped together with the connection.
			cacheStatusMonitor = null;
		}
	};
	

	/* Ringtones */
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		/**
		 * Listens for the RINGTONE_SET and ERROR actions registered in onStart; it receives them
		 * only between onStart and onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			if("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			
			}
			else if("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
		
	}


	/* Playlist */

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's outcomes. A loaded or expanded list replaces the activity's list
		 * and may be pushed to the service, and a failed load falls back to expanding from
		 * resources. An expansion error ends the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			if("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				
				// This has to be computed before the playlist field is replaced. matches compares
				// against the old playlist, and checking after the swap would compare against the
				// new one. A service with no playlist also counts.
				boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				

				// The modes are taken from preferences and forced onto the new list, so a list
				// restored from file cannot override the current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio93105_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					

					// Carries the service's current track and player state into the new list, and
					// hands it to the service unless the service holds a list that does not match.
					syncPlaylistState(playlist);
					

					refreshPlaylistView();


					updateModeIcons();
					


					// Writes the refreshed list straight back through the manager.
					savePlaylist();
                    
					
					// Only a service that had no list, or held a version of the old list, is given
					// the new one.
					if(updateAudioService)
					{

						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}



					updateSeekBar();
					// A paused service playing this list starts the blinking again.
					if(audioService != null && isPlaylistActive())
					{

						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{

							startBlinking();
						}
					}
				}

			}
			else if("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{

				// No saved list could be loaded, so the list is rebuilt from resources; that
				// expansion is requested with a save once it is done.
				expandPlaylist();
			}
			else if("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				
				// Same decision as in the loaded branch, made before the swap for the same reason.
				boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio93105_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					
					syncPlaylistState(playlist);
					

					refreshPlaylistView();

					updateModeIcons();

					
					if(updateAudioService)
					{

						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				
				// The spinner started by expandPlaylist ends here, whether or not a list came
				// back.
				hideProgressIndicator();
			}
			else if("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.ERROR".equals(action))
			{
				

				// The status name is turned back into a PlaylistStatus; only an expansion error
				// needs the spinner removed, and other errors leave the screen as it is.
				String statusName = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{

					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING :
                            hideProgressIndicator();
                            break;
                            
						default :
							
							break;
					}
				}
			}
		}
	}
	


	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/*
		 * Receives events dealing with caching audio.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/*
		 * Provide notification of events from the audio service.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			// Every broadcast is ignored while the service's list does not match this screen's
			// list, so playback of another list never changes these controls.
			String action = intent.getAction();
			boolean currentTrackAvailable = isPlaylistActive();
			if(!currentTrackAvailable)
			{


				return;
			}

			if("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED".equals(action))
			{
				

				String stateName = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.STATE");
				intent.getIntExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
				
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
					// Preparing takes the title from the service, shows the pause button, stops
					// blinking and zeroes the seek bar and time label.
					case Preparing:

						if(audioService != null)
						{
                            setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if(seekBar != null)
						{

							seekBar.setProgress(0);
						}

			
						setCurrentTimeText("0:00");
                            
                            
						break;
                            
					// Playing refreshes maximum, position and title through updateSeekBar, which
					// also restarts the one-second progress updater.
					case Playing:

						updateSeekBar();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;
                            
					// Paused shows the play button and makes the time label blink.
					case Paused:

						updatePlayPauseButtons(false);

						startBlinking();
						break;
                            
					// Stopped zeroes the seek bar, shows the play button and clears the title,
					// unless the title already reads no_track or was never set.
					case Stopped:

						resetSeekBar();
						
						updatePlayPauseButtons(false);
						
						stopBlinking();
			
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						
						break;

					default:
						break;
				}
				

				// Rows are redrawn after every state change so they can show the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED".equals(action))
			{
				


				// The position extra defaults to 0 and is used both as seek-bar progress and as
				// the time text.
				if(seekBar != null)
				{
					int seekTime = intent.getIntExtra("com.fennorex.anachidhamasiya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTimeText(TimeFormatter.format(seekTime));
				}


			}
			else if("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

				

				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped and the title shows anything other than no_track. For
				// example, a "Song A" that arrives after a stop leaves the title empty.
				String playingText = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.NOW_PLAYING_TEXT");
				if(playingText == null || playingText.length() == 0)
                    playingText = getString(R.string.no_track);
                else
                {
                    if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        playingText = "";
                    }
                }
                

				setTrackTitle(playingText);


			}
			else if("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.fennorex.anachidhamasiya.broadcast.ERROR".equals(action))
			{

				// An error message takes over the title line; a broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);


			}
		}
	}


	/**
	 * Background pass that aligns AudioCacheService entries with the playlist. The caller sets
	 * activity before execute, and the task reads the activity's fields from the worker thread.
	 * doInBackground returns a Boolean that is true when any cache entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
	
		Audio93105 activity;


		@Override
		protected final Object doInBackground(Object[] params)
		{

			boolean updated = false;

			if(activity.playlist == null || activity.cacheService == null)
			{

				if(activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			else
			{
				// With keepCachedFiles true, a downloaded entry stays finished only if its file
				// still exists; with it false, every downloaded entry is marked unfinished.
				boolean keepCachedFiles = CachePolicy.isKeepingDownloads();
				boolean addMissingToQueue = CachePolicy.isAutoDownloading();

				// With an audio service present, the playback states of entries are corrected as
				// well.
				if(activity.audioService != null)
				{

					// When the service is playing another list, currentTrack is the empty item, so
					// no row counts as playing.
					boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
					

					AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount; i++)
					{
						// Checked on each item, so the cancel from onStop ends the loop early.
						if(isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String fromUri = item.uri;
							boolean isPlaying = item.isSame(currentTrack);
							

							if(activity.cacheService.hasItem(fromUri))
							{

								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if(cacheItem.downloaded && !(keepCachedFiles && activity.isCacheFileExisting(fromUri)))
								{

									activity.cacheService.setFinished(fromUri, false);
									updated = true;
								}
								

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on,
								// except live streams and items that cannot be downloaded.
								if(addMissingToQueue && state == CacheItem.CacheState.QUEUED)
								{

									if(item.isDownloadable() && !item.trackType.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{

									// An entry still marked playing or streaming that is not the
									// current track of this list is set to STOPPED.
									if(!playlistActive || !isPlaying)
									{

										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							

							// The current track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped player leaves the
							// entry unchanged.
							if(playlistActive && isPlaying)
							{
								boolean playing = activity.audioService.isPlaying();
								if(playing)
								{

									if(activity.audioService.isStreaming())
									{

										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{

										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if(activity.audioService.isPaused())
								{

									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{

					// Without an audio service, only the downloaded-file check runs.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount; i++)
					{
						if(isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String fromUri = item.uri;
							

							if(activity.cacheService.hasItem(fromUri) &&
								activity.cacheService.getItem(fromUri).downloaded &&
								!(keepCachedFiles && activity.isCacheFileExisting(fromUri)))
							{

								activity.cacheService.setFinished(fromUri, false);
								updated = true;
							}
						}
					}
				}
			}
			
			return updated;
		}
		
		@Override
		protected final void onCancelled()
		{

		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			
			// The unboxed result of doInBackground; the adapter is redrawn only when something
			// changed and the task was not cancelled.
			Boolean updated = (Boolean)result;
			if(!isCancelled() && updated && activity.trackList != null)
			{

				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	/*
	 * Window
	 */
	
	private void applyThemeColors(int primaryColor)
	{
		
		// -1 takes the active colour from the toolbar theme; when the theme has no such attribute,
		// the previous activeColor is kept.
		if(primaryColor == -1)
		{

			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
		}
		else
		{

			activeColor = primaryColor;
		}

		// The inactive tint is derived from the active one through the theme, or equals it when no
		// toolbar theme is set.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarTheme), activeColor);
		
		ImageView image = (ImageView)findViewById(R.id.play);
		if(image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if(image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
			text.setTextColor(activeColor);
		
		image = (ImageView)findViewById(R.id.prev);
		if(image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if(image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		// Mode icons start in the inactive tint; updateShuffleIcon and updateRepeatIcon switch
		// them to the active tint for enabled modes.
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if(image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if(image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		text = (TextView)findViewById(R.id.time_total);
		if(text != null)
			text.setTextColor(activeColor);
	}
	
	
	/**
	 * statusText is recorded even when no title view exists, so onSaveInstanceState still captures
	 * it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * setCurrentTimeText and setTotalTimeText each keep their view after the first lookup.
	 */
	private void setCurrentTimeText(String title)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(title);
	}
	
	private void setTotalTimeText(String title)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(title);
	}

	/**
	 * Updates position and time once, then posts itself on the seek bar again after 1000 ms while
	 * the service is playing; a pause or stop ends the chain at the next tick. A position of -1
	 * means none is known and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		
		@Override
		public void run()
		{
			
			if(audioService != null)
			{

				if(seekBar != null)
				{

					int position = audioService.getCurrentPosition();
					
					
					if(position != -1)
					{

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{

						// The SeekBar clamps a progress of -1 to its minimum.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					

					if(audioService.isPlaying())
					{

						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// Toggles the current time display on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		
		@Override
		public void run()
		{
            
			if(currentTimeView != null)
			{

				// Because blinkVisible starts false, the first tick hides the label and the next
				// one shows it.
				if(blinkVisible)
				{

					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{

					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking()
	{
		// When blinking stops, the label is left visible.
		if(blinker != null)
		{
			// blinkVisible is left as it was, so a restarted blink may begin with either phase.
			blinker.stop();
			if(currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Returns the seek bar and current time to zero, looking the seek bar up again if onStop
	 * cleared it.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Shows one of play and pause. Playing counts only when this screen's list is the service's
	 * list, so a service busy with another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{


		playing = (playing && isPlaylistActive());
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
			{

				playButton.setVisibility(View.GONE);
			}
			else
			{

				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
			{

				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{

				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call, with this activity as its listeners, and only swaps
	 * its playlist on later calls. The list then scrolls to the row saved by savePlaybackState, or
	 * to row 0 when none was saved.
	 */
	private void refreshPlaylistView()
	{
		
		if(trackList != null)
		{
            
			if(trackList.getAdapter() == null)
			{
				

				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93105));
			}
			else
			{
				
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager!=null){
					layoutManager.scrollToPosition(listIndex);
				}
			}
			

			// Deferred autoplay starts track 0 when the service is stopped, or when it is paused
			// on another list; a service that is playing, or paused on this list, is left alone.
			// The request is used up either way.
			if(pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped())
				{

					playTrackAt(0);
				}
				else
				{
					if(audioService.isPaused() && !isCurrent)
					{

						playTrackAt(0);
					}
				}
				
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * True when the service's list matches this screen's list; most controls check this before
	 * acting on playback.
	 */
	private boolean isPlaylistActive()
	{
		
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * False for a null or empty uri or when no cache service is bound; otherwise it tests whether
	 * the file at the cache path for that uri exists.
	 */
	private boolean isCacheFileExisting(String fileUri)
	{
		
		return cacheService != null &&
			fileUri != null &&
			fileUri.length() > 0 &&
			new File(cacheService.getPath(fileUri)).exists();
	}
	

	/**
	 * Settings.System.canWrite exists only from API 23; before that WRITE_SETTINGS is granted at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		
		boolean canWrite = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Devices whose phone type is PHONE_TYPE_NONE count as having no telephony; the ringtone
	 * context entry and setTrackAsSound depend on this answer.
	 */
	private boolean hasTelephony()
	{
		
		boolean hasCellular = true;
		
		TelephonyManager phoneInfo = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(phoneInfo == null)
		{

			// Assume true if cannot get phone type
		}
		else
		{

			int phoneType = phoneInfo.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasCellular = false;
		}
		
		return hasCellular;
	}

	/**
	 * With the refresh item present, the spinner replaces its action view at once; otherwise
	 * progressRunning defers it until onCreateOptionsMenu.
	 */
	private void showProgressIndicator()
	{
		
		if(refreshMenuItem != null)
		{
			
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else
		{

			progressRunning = true;
		}
	}
	
	void hideProgressIndicator()
	{
		
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressRunning = false;
	}
	
	/**
	 * Localised name for the three RingtoneManager types, used in messages; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		
		String typeName = null;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
	
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION :
				
				typeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM :
				
				typeName = getString(R.string.alarm_sound);
				break;
				
			default :
				
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	
	
	
	/**
	 * Second step of setting a sound; ringtoneType is the menu group 1, 2 or 3, not a
	 * RingtoneManager constant. Without storage permission it asks, first showing an explanation
	 * when Android suggests one. It uses the group number as request code, so
	 * onRequestPermissionsResult can finish the job. With permission it calls setTrackAsSound at
	 * once and clears the pending pair.
	 */
	private void saveWithPermission(int ringtoneType,int position)
	{

		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = position;
		
		boolean needRequestPermission = false;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionResult != PackageManager.PERMISSION_GRANTED)
			needRequestPermission = true;
		
		if(needRequestPermission)
		{
			
			// After an earlier refusal the user sees an explanation; Yes then asks again, and No
			// or cancel drop the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE :
								
								ActivityCompat.requestPermissions(Audio93105.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE :
								
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
								
							default :
								
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			

			// Maps group 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
			switch(ringtoneType)
			{
				case 1 :

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2 :

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3 :

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default :
					
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Null or empty messages show nothing, which lets the menu paths pass null.
	 */
	private void showToast(String message)
	{
		
		if(message != null && message.length() > 0)
		{
			
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null)
			{
				
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The same listener serves Yes and No, telling them apart by the button argument.
	 */
	private void showPermissionDialog(String requestMessage,DialogInterface.OnClickListener dialogListener,DialogInterface.OnCancelListener cancelListener)
	{
		
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(requestMessage)
			.setPositiveButton(android.R.string.yes, dialogListener)
			.setNegativeButton(android.R.string.no, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
    /**
     * Asks the manager to load "Audio93105_playlist.json" with the given maximum age;
     * PlaylistManagerReceiver handles the loaded or not-loaded answer.
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {


        Intent intent = new Intent(
        "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.LOAD",
        null,
        this,
        Audio93105_PlaylistManager.class
        );


        intent.putExtra(
        "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME",
        "Audio93105_playlist.json"
        );



        intent.putExtra(
        "com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMillisecs
        );
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the save intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {

        Intent intent = new Intent(
            "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.SAVE",
            null,
            this,
            Audio93105_PlaylistManager.class);


        intent.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", "Audio93105_playlist.json");



        Audio93105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends a track to SetRingtoneService for the given RingtoneManager type, after checks that
     * each end in their own long toast. External storage must be mounted, a playlist must exist,
     * the index must yield a track, the track must not be a live stream, and a ringtone needs a
     * telephony device.
     */
    private void setTrackAsSound(int index,int type)
    {

        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(extStorageAvailable)
        {



            if(playlist != null)
            {

                boolean isIndexValid = playlist.isValidIndex(index);

                AudioItem track = null;
                if(isIndexValid)
                {

                    track = playlist.getItem(index);
                }

                if(track != null)
                {
                    if(track.trackType.isLiveStream())
                    {

                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {


                        // Only ringtones need telephony; notification and alarm sounds go ahead on
                        // any device.
                        boolean isCellularDevice = hasTelephony();
                        if(!isCellularDevice && type == RingtoneManager.TYPE_RINGTONE)
                        {


                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else
                        {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {


                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {

                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {

            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * Sets the playlist index, takes the item from the adapter, hands this list to the service and
     * sends a play intent with that index. Nothing is sent when the adapter has no item at the
     * index or no service is connected.
     */
    private void playTrackAt(int index)
    {

        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(index);
        if(item != null && audioService != null)
        {

            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", index);
            startService(serviceIntent);


            // Makes the next updateSeekBar take the now-playing text from the service.
            titleView = null;


            // When no connection is held, the play intent also serves as the bind intent.
            if(!serviceBound)
            {

                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {

                updateSeekBar();
            }
        }
    }


    /**
     * Looks the seek bar up on every call and enables it only while the service plays this list.
     * Once the track is prepared, the maximum becomes the duration, and while playing the progress
     * updater is started. A touch seeks the service only for this list but always updates the time
     * label.
     */
    private void updateSeekBar()
    {
    /*
     * Ensure that the SeekBar position is initially recorded on playback,
     * then runs on its own.
     */


        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {

            if(audioService != null && isPlaylistActive())
            {

                seekBar.setEnabled(true);


                boolean totalTimeAvailable = audioService.isPrepared();
                if(totalTimeAvailable)
                {

                    seekBar.setMax(
                        audioService.getDuration()
                    );

                    // After playTrackAt or onStop cleared titleView, the title is reloaded from
                    // the service.
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {

                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }


                    // The variable is reused for the duration; -1 shows "0:00" as the total.
                    position = audioService.getDuration();
                    if(position != -1)
                    {

                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else
                    {

                        setTotalTimeText("0:00");
                    }


                    if(audioService.isPlaying())
                    {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {

                    seekBar.setProgress(0);
                }


                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean touchByUser)
                    {

                        if(touchByUser && audioService != null)
                        {

                            if(isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });


                // The buttons follow the service state each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {

                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False for null or for the uri already stored in lastErrorPage: with lastErrorPage holding
     * uri A, uri A gives false and uri B gives true.
     */
    private boolean isNewErrorPage(String page)
    {

        return !(page == null || page.equals(lastErrorPage));
    }

    /**
     * Rebuilds the list from resources through the manager. An empty playlist carrying the path
     * and current modes becomes the manager's current one. The intent names the resource arrays
     * and the file, and asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist()
    {

        Intent intent = new Intent(
            "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio93105_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio93105/playlist_523837_550641_93105";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93105_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93105_track_files
        );
        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93105_track_titles
        );
        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93105_track_descriptions
        );
        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93105_track_types
        );


        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME",
            "Audio93105_playlist.json"
        );

        intent.putExtra(
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );



        startService(intent);
        showProgressIndicator();
    }

    /**
     * Moves playback position and state from the service's list into an incoming one, then hands
     * the incoming list to the service.
     */
    private void syncPlaylistState(Playlist incomingPlaylist)
    {

        if(audioService != null && incomingPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null)
            {

                Playlist.beginUpdate();
                // When the service's list is not identical to the activity's list, it must at
                // least match the incoming one; otherwise the method returns and the service keeps
                // its list unchanged.
                if(!audioPlaylist.isIdentical(playlist))
                {

                    if(!audioPlaylist.matches(incomingPlaylist))
                        return;

                    // The service list's index is trusted only if its item is the service's
                    // current item. Otherwise the current item is looked up in the incoming list,
                    // first as an item and then by uri. Example: index 4 pointing at another item,
                    // with the playing item at position 7 of the incoming list, gives 7.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if(currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {


                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {


                            currentTrack = incomingPlaylist.indexOf(item);
                            if(currentTrack == -1)
                                currentTrack = incomingPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentTrack = -1;
                    }
                    // Only a valid index found this way is applied to the incoming list.
                    if(incomingPlaylist.isValidIndex(currentTrack))
                    {

                        incomingPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied whenever the service has a list, even when the index
                // step was skipped.
                incomingPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Sets the mode on the activity's list, shuffling it when shuffle is turned on. The service's
     * list is shuffled separately only if it does not already share its order with the activity's
     * list, so one shared order is not shuffled twice. The mode is then stored under PLAYLIST_MODE
     * and the message, if any, shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,String message)
    {

        if(playlist != null)
        {

            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {

            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }

        showToast(message);

    }

    /**
     * The stored name wins and defaults to SEQUENTIAL; the fallback through the playlist and the
     * service runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {

        Playlist.ShuffleMode shuffleMode = null;


        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
                )
            );
        }


        if(shuffleMode == null)
        {

            if(playlist != null)
            {

                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {

                shuffleMode = audioService.getShuffleMode();
            }
            else
            {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The repeat mode goes to the service, the activity's list and the icon, and is then stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String message)
    {

        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(message);

    }

    /**
     * Same pattern as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {

        Playlist.RepeatMode repeatMode = null;


        SharedPreferences prefs = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
                )
            );
        }


        if(repeatMode == null)
        {

            if(playlist != null)
            {

                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {

                repeatMode = audioService.getRepeatMode();
            }
            else
            {

                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Shuffle on takes the active tint; every other mode restores the shuffle drawable with the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {

        ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(modeButton != null)
        {
            switch(mode)
            {
                case SHUFFLE:
                    modeButton.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * One-track repeat switches to the repeat-one drawable; both repeat modes end with the active
     * tint, and off takes the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {

        ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(modeIndicator != null)
        {
            switch(mode)
            {
                case ONE_TRACK:
                    modeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    modeIndicator.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                    );
                    modeIndicator.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's player state
     * and current index, in this activity's private preferences; refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaybackState()
    {

        if(layoutManager != null)
        {

            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            itemPosition = (itemPosition == RecyclerView.NO_POSITION) ? 0 : itemPosition;
    /*
     * Persist the view index so it is retrieved on a
     * subsequent refresh of the list view adapter.
     */

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {

                    editor.putInt("listIndex", itemPosition);
                    if(playlist != null)
                    {


                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }


                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text for a track. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Without a title the uri is used and no brackets are added. For a web
     * link the uri is appended after a space. A non-empty result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String trackName = "";
        if(item != null)
        {
            trackName = item.title;
            if(trackName == null || trackName.length() <= 0)
            {
                trackName = item.uri;
                if(trackName == null || trackName.length() <= 0)
                    trackName = "";
                else
                    trackName = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";
                    if(hasArtist)
                    {
                        trackName += artist;
                        if(hasAlbum)
                            trackName += ", " + album;
                        if(hasYear)
                            trackName += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        trackName += album;
                        if(hasYear)
                            trackName += ", " + year;
                    }
                    else if(hasYear)
                        trackName += year;
                    trackName += ")";
                }
                if(item.isWebUri())
                {
                    if(trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Builds the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog;

        switch(id)
        {
            case 2: // Track info

                // Inflated on each creation of the dialog and kept, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Both OK and cancel clear showingTrackInfo, so a later save records
                            // the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // Getting track info

                // Indeterminate spinner shown while a fetch runs; cancelling it cancels the task
                // and removes the dialog, so the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each show. For dialog 2 it fills each section from its field, and hides heading,
     * line and text when the field is empty. For dialog 3 it starts the fetch that suits
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the saved scroll offset applies after the dialog has laid out
                        // its content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                if(item.trackType.isLiveStream())
                {
                    // A live stream already recorded as lastErrorPage is not fetched again; its
                    // info is shown at once without metadata.
                    if(isNewErrorPage(item.uri))
                    {
                        pendingTrackItem = item;
                        AudioResolveListenerTwo streamCallback = new AudioResolveListenerTwo(this, item);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(streamCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        trackInfoTaskDone(item, ShoutcastMetadata.none());
                    }
                }
                else
                {
                    // Non-stream items use a metadata task: assets through an AssetFileDescriptor,
                    // other files by uri.
                    pendingTrackItem = item;
                    TrackInfoCallbackTwo metadataCallback = new TrackInfoCallbackTwo(this, item);
                    if(item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the dialog still closes, and the
                            // track info shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                            {
                                handler.post(new TrackInfoFallbackTwo(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalFileInfoTask fileTask = new LocalFileInfoTask(metadataCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null)
            {
                // Without a pending item, an error notifier is posted instead of starting a task.
                handler.post(new TrackInfoErrorNotifierTwo(this));
            }
        }
    }


	/* Controls */

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			// Play hands this screen's list to the service and plays its current index, or index 0
			// when there is no list.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.prev)
			{
				// With this list active, previous and next go to the service. Otherwise only the
				// local index moves and the rows redraw, so a later play starts from there.
				if(isPlaylistActive())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isPlaylistActive())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for each
				// state.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	/* Menus */

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int itemId = item.getItemId();
		boolean handled = true;


		switch(itemId)
		{
			case R.id.refresh:

				// The list position is saved first, so refreshPlaylistView returns to it once the
				// rebuilt list arrives.
				savePlaybackState();
				expandPlaylist();
				break;
				
			case R.id.share :
				
				Intent sendIntent = null;
				
				String trackName = "";
				// The share text comes from the service's now-playing text when the service is
				// prepared, with a web uri appended; otherwise from the list's current item. Empty
				// text falls back to the app label. For example, "Song" on a web stream gives
				// listening_to("Song"), then a space and the uri.
				if(audioService != null && audioService.isPrepared())
				{

					trackName = audioService.getNowPlayingText();
					if(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))
						trackName = "";
					else
						trackName = getString(R.string.listening_to, trackName);
					
					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null && item1.isWebUri())
					{
						
						if(trackName.length() > 0)
							trackName += " ";
						trackName += item1.uri;
					}
				}
				else if(playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1)
					{

						trackName = formatTrackLabel(playlist.getCurrentItem());
					}
				}
				
				if(trackName.length() == 0)
				{

					trackName = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, accentColor));
				}
				
				
				sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				
				if(sendIntent != null)
					startActivity(sendIntent);
				break;
			
			case R.id.shuffle_mode_on :

				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null
				);
				// handled stays false, so the base class also sees these items.
				handled = false;
				break;
				
			case R.id.shuffle_mode_off :

				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null
				);
				handled = false;
				break;
				
			case R.id.repeat_mode_off :

				// Repeat changes here need a playlist; without one the item is passed to the base
				// class.
				if(playlist != null)
				{
					
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null
					);
				}
				else
					handled = false;

				break;
				
			case R.id.repeat_mode_single :

				if(playlist != null)
				{
					
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null
					);
				}
				else
					handled = false;

				break;
				
			case R.id.repeat_mode_all :

				if(playlist != null)
				{

					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null
					);
				}
				else
					handled = false;
				break;
				
			case R.id.goto_current_track :
			
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
            
			case R.id.stop :
				
				if(audioService != null)
				{

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
				
			default :

				handled = false;
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		
	    boolean handled = true;

		// Context items carry the track index as item id and the action as group id, as added in
		// onCreateItemMenu. For example, "alarm sound" on row 5 arrives as group 3 with id 5. When
		// writing settings is allowed, this leads to saveWithPermission(3, 5) and then
		// setTrackAsSound(5, TYPE_ALARM).
		int index = item.getItemId();
		if(index == -1)
		{

			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId)
		{
			case 1 : // Set ringtone
				
				if(ringtoneEnabled)
				{

					// Permission to write system settings is checked first; without it the user is
					// sent to the system screen, and the request resumes in onActivityResult.
					if(canWriteSettings())
						saveWithPermission(1, index);
					else
						requestSettingsPermission(1, index);
				}
				break;
				
			case 2 : // Set notification sound
				
				if(notificationEnabled)
				{

					if(canWriteSettings())
						saveWithPermission(2, index);
					else
						requestSettingsPermission(2, index);
				}
				break;
				
			case 3 : // Set alarm sound
			
				if(alarmEnabled)
				{

					if(canWriteSettings())
						saveWithPermission(3, index);
					else
						requestSettingsPermission(3, index);
				}
				break;
			
			case 4 : // Send
				
				if(shareEnabled)
				{
					
					Intent shareIntent = null;
					if(playlist != null)
					{
						
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							
							// Same label rules as the toolbar share, applied to the chosen row.
							String trackName = formatTrackLabel(audioItem);
							if(trackName.length() == 0)
								trackName = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, accentColor));
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
						}
						else
						{
							
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
				
			case 6 : //Get track info
			
				if(playlist != null)
				{
					
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null)
					{
						
						item1.trackType.isLiveStream();
						
						// The dialog's onPrepareDialog starts the fetch for this item.
						pendingTrackItem = item1;
						showDialog(3);
					}
				}
				break;

		    case 11: // Download and play

		        if(playlist != null)
		        {
		            
		            AudioItem audioItem = playlist.getItem(index);
		            // Download and play, skipping live streams and items that cannot be
		            // downloaded. A bound cache service is called directly; otherwise an intent
		            // starts AudioCacheService with autoplay set.
		            if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
		            {

		                if(cacheService != null)
		                    cacheService.download(audioItem.uri, false, true);
		                else
		                {

		                    Intent intent = new Intent(
		                        "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );


		                    intent.putExtra(
		                        "com.fennorex.anachidhamasiya.extra.FROM_URI",
		                        audioItem.uri
		                    );


		                    intent.putExtra(
		                        "com.fennorex.anachidhamasiya.extra.AUTOPLAY",
		                        true
		                    );
		                    startService(intent);
		                }
		            }
		        }
		        break;

				
			case 12 : // Download

				if(playlist != null)
		        {
		            
		            AudioItem audioItem = playlist.getItem(index);
		            // Same as the previous case, without autoplay.
		            if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
		            {

		                if(cacheService != null)
		                    cacheService.download(audioItem.uri, false, false);
		                else
		                {

		                    Intent intent = new Intent(
		                        "com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );


		                    intent.putExtra(
		                        "com.fennorex.anachidhamasiya.extra.FROM_URI",
		                        audioItem.uri
		                    );


		                    intent.putExtra(
		                        "com.fennorex.anachidhamasiya.extra.AUTOPLAY",
		                        false
		                    );
		                    startService(intent);
		                }
		            }
		        }
		        break;


		    case 13 : // Cancel download

		        // Cancelling needs a bound cache service; without one nothing happens.
		        if(playlist != null && cacheService != null)
		        {
		            
		            AudioItem audioItem = playlist.getItem(index);
		            if(audioItem != null)
		                cacheService.cancelDownload(audioItem.uri);
		        }
		        break;
				
			case 14 : // Play

				playTrackAt(index);
				break;


			case 15 : // Play
				
				playTrackAt(index);
				break;

				
			case 16 : // Pause
				
				if(audioService != null && playlist != null)
				{

					// Pause and stop act only on the row that is the current track of the
					// service's list.
					boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if(isCurrent)
					{

						audioService.startOffset = 0;
						audioService.setResumePlayback(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
				
			case 17 : // Stop
				
				if(audioService != null && playlist != null)
				{

					boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if(isCurrent)
					{

						audioService.startOffset = 0;
						audioService.setResumePlayback(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
            
			case 18 : // Reset

				// Reset: for the current track, the service seeks to 0 and the stored progress is
				// zeroed. For another row, only the stored progress is zeroed, which needs a cache
				// service. The rows redraw when anything changed.
				boolean updated = false;
				if(audioService != null && playlist != null)
				{

					boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if(isCurrent)
					{

						audioService.startOffset = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);


						if(cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
					}
					else
					{

						if(cacheService != null)
						{
							
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}
					}
				}
				
				if(updated)
				{

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;

		    case 19 : // Delete

		        if(playlist != null)
		        {
		            
		            AudioItem audioItem = playlist.getItem(index);
		            if(audioItem != null)
		            {

		                if(cacheService != null)
		                    cacheService.deleteItem(audioItem.uri);
		                else
		                {

		                    Intent intent = new Intent(
		                        "com.fennorex.anachidhamasiya.AudioCache.action.DELETE",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );


		                    intent.putExtra(
		                        "com.fennorex.anachidhamasiya.extra.FROM_URI",
		                        audioItem.uri
		                    );
		                    startService(intent);
		                }
		            }
		        }
		        break;

			default :
			
				handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Shows an explanation. Yes opens the system write-settings screen for this package with
	 * request code 50, and No or cancel drop the pending request.
	 */
	private void requestSettingsPermission(int ringtoneType,int position)
	{

		pendingRequestCode = ringtoneType;
		pendingTrackIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE :
							
							Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							grantIntent.setData(Uri.parse("package:com.fennorex.anachidhamasiya"));
							startActivityForResult(grantIntent, 50);
							
							break;
							
						case DialogInterface.BUTTON_NEGATIVE :
							
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
							
						default :
							
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Request 50 returns from the write-settings screen. If writing is now allowed and a
		// request is pending, it goes on to the storage step; otherwise the pending pair is
		// cleared. The base class then sees every result.
		switch(requestCode)
		{
			case 50 : // Write settings permission
				
				if(canWriteSettings())
				{

					if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					{

						saveWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				
				// falls through
				
			default :
				
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from saveWithPermission, and on a grant the sound is set
		// for the saved index. The pending pair is cleared after every answer, whether granted or
		// not.
		switch(requestCode)
		{
			case 1 :
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2 :
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3 :
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	
	/* Playlist adapter callbacks */



    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int index)
    {

        // Each entry uses the action as group and the row index as item id, which
        // onContextItemSelected reads back. The ringtone entry is offered only on devices with
        // telephony, and the track-info entry only when the row yields a track.
        if(playlist != null)
        {
            if(playlist.isValidIndex(index))
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    contextMenu.setHeaderTitle(track.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && hasTelephony())
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
