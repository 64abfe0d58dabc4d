/*
 * Shows a playlist of audio tracks built from this screen's resource arrays and drives the bound
 * AudioService to play, pause, seek and step through it. The playlist arrives asynchronously:
 * loadPlaylist and expandPlaylist start Audio93103_PlaylistManager, which hands its result over
 * through its static current playlist and a broadcast that PlaylistManagerReceiver turns into the
 * playlist field, the list adapter and the service's copy. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so the screen follows playback
 * only between those two calls. Shuffle and repeat modes live in shared preferences and are
 * mirrored into both playlists. The row context menu leads through settings and storage permission
 * steps to SetRingtoneService, and a track info dialog is filled by background tasks.
 */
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
 * Receives clicks from the control buttons through onClick, and row callbacks through onItemClick
 * and onCreateItemMenu; refreshPlaylistView hands this activity to PlaylistAdapter for the row
 * callbacks.
 */
public class Audio93103 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	/**
	 * Mirrors AudioService broadcasts into the controls. It is registered in onStart and
	 * unregistered in onStop, and it ignores every broadcast unless isPlayingOwnPlaylist is true,
	 * so playback of another playlist never moves this screen's seek bar, title or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingOwnPlaylist())
			{
				if ("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.STATE");
					intent.getIntExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the exact name of a PlaybackState constant;
					// Enum.valueOf throws IllegalArgumentException for any other name and
					// NullPointerException when the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						// Preparing shows the pause button before sound starts and resets position
						// to 0:00, so the previous track's time is not left showing. The blinker
						// is stopped and the time view forced visible, because a blink tick may
						// have left it hidden.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						// The seek bar is looked up again here because onStop clears the field;
						// then position, time and buttons all return to their idle values with the
						// play button shown.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked only when it is not already the no-track text,
							// so that message survives a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						// updateSeekBar re-reads duration and position and posts progressUpdater,
						// which keeps rescheduling itself once a second until playback stops.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused keeps the current time but starts the blinker, so the time text
						// flashes until a Playing, Preparing or Stopped state stops it again.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					// Runs after every state, including the default branch, so all rows are
					// rebound after any change of player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are dropped while no seek bar is found; the extra defaults
					// to 0 when missing.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.fennorex.anachidhamasiya.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.NOW_PLAYING_TEXT");

					// An empty or missing text becomes the no-track message. A non-empty text is
					// blanked while the service is stopped and the title is not the no-track
					// message, matching the Stopped case so a stop leaves the title empty.
					if (!(nowPlayingText == null || nowPlayingText.length() == 0))
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.fennorex.anachidhamasiya.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.fennorex.anachidhamasiya.extra.ERROR_MESSAGE");

					// Errors replace the title only when the broadcast carries a message.
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Applies the results of Audio93103_PlaylistManager. LOADED and EXPANDED both adopt its
	 * current playlist, overwrite that playlist's modes with the stored preferences and sync it
	 * into the service; NOT_LOADED falls back to expanding from resources; an ERROR carrying
	 * ERROR_EXPANDING only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the service gets the new playlist
				// again below only when a service is bound and its playlist is absent or matches
				// the old field. With no service the flag is false, so the setPlaylist call below
				// is never reached with a null service.
				boolean setPlaylistInService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					setPlaylistInService = false;
				}

				// Modes are read before adoption so the stored preferences, not the values carried
				// by the new playlist, decide shuffle and repeat.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio93103_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the new playlist to the service,
					// carrying over the service's current track index and player state.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only the LOADED path saves here; the expand request itself asks the manager
					// to save after expanding.
					savePlaylist();

					if (setPlaylistInService)
					{
						audioService.setPlaylist(playlist);

						audioService.startOffset = 0;
					}

					// A paused player gets its blinking time back once the new playlist is in
					// place.
					updateSeekBar();

					if (audioService != null && isPlayingOwnPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading yields no playlist, the playlist is rebuilt from the resource
				// arrays instead; the spinner started by expandPlaylist is hidden by the EXPANDED
				// or ERROR_EXPANDING handling below.
				expandPlaylist();
			}
			else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setPlaylistInService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					setPlaylistInService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio93103_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (setPlaylistInService)
					{
						audioService.setPlaylist(playlist);

						audioService.startOffset = 0;
					}
				}

				// Hidden whether or not a playlist was obtained, so an expansion that produced
				// nothing does not leave the spinner running.
				hideRefreshProgress();
			}
			else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; statuses other than
					// ERROR_EXPANDING are received without any visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the AudioService instance once the bindService call from onStart or playTrackAt
	 * completes; onStop unbinds through this same connection object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be the app's ServiceBinder; any other binder type fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles the two playlists. When the service already holds a non-empty playlist
			// that matches, the activity adopts that very object, so both share one current index
			// and order; when the service holds none or an empty one, the activity's playlist is
			// handed over. A non-empty service playlist that does not match is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startOffset = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setResumePlayback(false);
				}

				// When a refresh was requested, the first track starts as soon as a service is
				// available.
				if (shouldRefreshList)
				{
					playTrackAt(0);

					shouldRefreshList = false;
				}
			}

			// Indicators are redrawn from the stored modes on every connection.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService field keeps its reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: on connect it stores the service, marks it bound and
	 * queues a save under CACHE_FILENAME; on disconnect it clears the bound flag and
	 * pendingPlaylistTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			cacheService.queueSave(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingPlaylistTask = null;
		}
	};

	/**
	 * Background pass that reconciles the cache service's entry for each playlist item with what
	 * is on disk and what the player is doing. doInBackground returns true when any entry was
	 * changed, and onPostExecute then redraws the list. The activity field must be set before
	 * execute, since every access goes through it.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio93103 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			CacheItem cacheItem;
			AudioItem audioItem;
			AudioItem serviceItem;
			boolean isCurrentPlaylist;
			boolean isCurrentSong;
			boolean keepOnDisk;
			boolean download;

			// Without a playlist or a cache service nothing is checked and the result stays false.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// The policy is read once per pass, so a change made during the loop applies from
				// the next pass.
				keepOnDisk = CachePolicy.isKeepingDownloads();
				download = CachePolicy.isAutoDownloading();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, serviceItem is AudioItem.empty()
					// and isCurrentPlaylist stays false, so the current-song branches below cannot
					// run and every playing or streaming entry is reset.
					isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isCurrentPlaylist)
					{
						serviceItem = activity.audioService.getCurrentItem();
					}
					else
					{
						serviceItem = AudioItem.empty();
					}
					// The loop stops early once cancel is called, as onStop does; changes already
					// made stay in the cache service.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							isCurrentSong = audioItem.isSame(serviceItem);
							if (activity.cacheService.hasItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded entry is marked unfinished when downloads are
									// not kept, when its URI is null or empty, or when no file
									// exists at its cache path.
									if (!keepOnDisk || (activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(activity.cacheService.getPath(uri)).exists()))
									{
										activity.cacheService.setFinished(uri, false);

										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued entries start downloading unless
								// the item is not downloadable or is a live stream.
								if (download && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// An entry left as playing or streaming is reset to STOPPED
									// unless it is the current song of the playlist the service is
									// playing.
									if (!isCurrentPlaylist || !isCurrentSong)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

										changed = true;
									}
								}
							}

							// The current song's entry is then set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// it unchanged. Because this runs on every pass, changed is true
							// whenever the current song is playing or paused.
							if (isCurrentPlaylist && isCurrentSong)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded-file check runs; playing,
					// streaming and paused states are left as they are.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (!keepOnDisk || (activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(activity.cacheService.getPath(uri)).exists()))
									{
										activity.cacheService.setFinished(uri, false);

										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground; a cancelled task or an unchanged pass
			// redraws nothing.
			Boolean changedResult = (Boolean) result;

			if (!isCancelled() && changedResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the player once a second while it plays: updateSeekBar posts it, and each run posts
	 * itself again only while isPlaying() is true, so the chain ends on its own after a pause or
	 * stop, or when no seek bar is found.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int position;

				if (seekBar != null)
				{
					position = audioService.getCurrentPosition();

					// A position of -1 is treated as no position: the time shows 0:00 and the seek
					// bar is given -1, which SeekBar clamps to its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ids for showDialog: the getting-info dialog is a spinner whose preparation starts the info
	 * task, and the track info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission step; the values 1 to 3 coincide with context menu
	 * group ids, but request codes are only matched in onRequestPermissionsResult and
	 * requestWriteAndSaveTrack, and group ids only in onContextItemSelected.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Context menu group ids; each entry uses the group id for the action and the item id for the
	 * playlist position.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_REMOVE_DOWNLOADED_FILE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NEW_PLAYLIST = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_CURRENT_PLAYBACK = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Keys in the preferences file opened by the shuffle and repeat methods; their values are enum
	 * constant names.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File names passed to the playlist manager and the cache service.
	 */
	private static final String PLAYLIST_FILENAME = "Audio93103_playlist.json";
	private static final String CACHE_FILENAME = "Audio93103_cache.dat";

	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched; onSaveInstanceState keeps it so onCreate knows a fetch
	 * was under way.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean shouldRefreshList;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a spinner request made before the refresh menu item existed;
	 * needRefreshAction decides whether the menu keeps the refresh item and is set for expandable
	 * playlists.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * After onServiceConnected this can be the same object as the service's playlist, so changes
	 * to one then show in the other.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingPlaylistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fetches the accent color once.
	 */
	int accentColor = -1;
	/**
	 * Carry the sound request and the playlist position across the confirmation dialog, the system
	 * settings screen and the permission callback; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Control tints; applyThemeColors replaces both from the theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before onServiceConnected arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blinking time view, flipped on every blinker tick.
	 */
	private boolean indicatorVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Toggles the current time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies the phase and then flips it, so the view alternates between
			// visible and invisible; a stop can land on the hidden phase, which is why every stop
			// of the blinker here also sets the view visible.
			if (currentTimeView != null)
			{
				if (indicatorVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * The intent carries only the file name; the playlist itself goes to the manager through
	 * setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylist()
	{
		Intent service = new Intent("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.SAVE", null, this, Audio93103_PlaylistManager.class);

		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio93103_PlaylistManager.setCurrentPlaylist(playlist);

		startService(service);
	}

	/**
	 * Asks the manager to load the saved playlist file; the outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, so an outcome broadcast after onStop is not
	 * seen. Callers pass one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 from onCreate while
	 * the info dialog is involved.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent service = new Intent("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.LOAD", null, this, Audio93103_PlaylistManager.class);

		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(service);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A
	 * playlist built from the expander settings, with the stored modes and this class as owner, is
	 * published first as the manager's current playlist; the intent carries the four array
	 * resource ids, the file name and a request to save afterwards. The spinner starts here and is
	 * hidden on EXPANDED, on ERROR_EXPANDING or in onStop.
	 */
	private void expandPlaylist()
	{
		Intent service = new Intent("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93103_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio93103/playlist_523837_550641_93103";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio93103_PlaylistManager.setCurrentPlaylist(expander.build());

		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93103_track_files);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93103_track_titles);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93103_track_descriptions);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93103_track_types);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		service.putExtra("com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(service);

		showRefreshProgress();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. When the
	 * service's playlist neither equals the playlist field nor matches newPlaylist, the method
	 * returns and the service keeps its own. Otherwise the service's index is kept while it still
	 * points at the service's current item, else the item is looked up in newPlaylist by indexOf
	 * and then by indexOfUri. Example: service index -1 with a current item that newPlaylist holds
	 * at position 5 makes newPlaylist's current index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.beginUpdate();

				// Both callers set the playlist field to newPlaylist before calling, so an
				// identical service playlist skips the index search and only the player state is
				// copied.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null)
						{
							trackIndex = newPlaylist.indexOf(serviceTrackItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index still -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copied so newPlaylist reports the service's playback state, which
				// savePlaylistState later stores.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist at all, so a freshly bound service
			// always receives newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs the user's grant, which
	 * Settings.System.canWrite reports; earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * First step when settings cannot be written: remembers the request, asks for confirmation and
	 * then opens the system screen for this package with request code 50. onActivityResult
	 * re-checks canWriteSettings and continues with requestWriteAndSaveTrack; declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.fennorex.anachidhamasiya"));

						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Storage step: needs the external storage write permission. Without it the permission is
	 * requested with this request code, after a rationale dialog when Android asks for one, and
	 * onRequestPermissionsResult finishes with pendingItemId. With it the sound is set at once and
	 * the pending pair cleared.
	 */
	private void requestWriteAndSaveTrack(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog outlives this call, so the request code is read back
								// from the field when the user confirms.
								ActivityCompat.requestPermissions(Audio93103.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Only the three request codes map to sound types; any other value just clears the
			// pending pair.
			switch (requestCode)
			{
			case REQUEST_SET_RINGTONE:
				setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, the device has a phone radio; the first
	 * failed check shows a toast. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int itemId, int ringtoneType)
	{
		boolean okay = true;
		AudioItem item = null;

		okay = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (okay)
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE; any other type throws
	 * IllegalArgumentException, so every caller must pass one of the three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundTypeName = null;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundTypeName;
	}

	/**
	 * Assumes a phone radio unless a TelephonyManager exists and reports PHONE_TYPE_NONE; the
	 * result hides the ringtone entry and refuses ringtone requests.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL counts as not
	 * differing, so onPrepareDialog then shows the track without fetching metadata.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		boolean differs = false;

		if (url != null)
		{
			differs = !url.equals(lastBadHtml);
		}

		return differs;
	}

	/**
	 * Can be called off the main thread by an info listener, so the work is posted to the
	 * activity's handler. It drops the task state, removes the spinner dialog and fills the info
	 * fields: with metadata the title gains the stream's song title and a status and listener
	 * summary is built; without it only the item's title and description are used. Artist, album
	 * and year are always cleared here.
	 */
	void showTrackInfo(AudioItem trackItem, ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Null or the none() value means there is no stream metadata to show.
					if (metadata != null && metadata != ShoutcastMetadata.none())
					{
						String mainTitle;
						String songTitle;
						String delimiter = System.getProperty("line.separator");

						mainTitle = trackItem.title;

						songTitle = metadata.getSongTitle();
						if (songTitle.length() > 0)
						{
							// Example: title "Radio" and song "Tune" give "Radio", two line
							// separators, then "Tune"; an empty song title leaves just "Radio".
							trackTitle = mainTitle + delimiter + delimiter + songTitle;
						}
						else
						{
							trackTitle = mainTitle;
						}

						StringBuilder result = new StringBuilder();

						// Any non-zero status counts as online.
						if (metadata.status != 0)
						{
							result.append(getString(R.string.metadata_status_online));
						}
						else
						{
							result.append(getString(R.string.metadata_status_offline));
						}

						result.append(delimiter)
							.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
							.append(delimiter)
							.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
							.append(delimiter)
							.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
							.append(delimiter)
							.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						trackShoutcast = result.toString();
					}
					else
					{
						trackTitle = trackItem.title;
						trackShoutcast = "";
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Called once the track-info fields are filled: a newly opened dialog starts at the top, as in
	 * showTrackInfo. onPrepareDialog fills the dialog's views from the fields.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the finished track-info fetch, so it is not restarted on recreation.
	 */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The view is looked up lazily and cached; unlike trackTitleView and seekBar, onStop does not
	 * clear this cache.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * False when no service is bound or no playlist exists yet; otherwise true when
	 * playlist.matches the service's playlist. The receivers and the previous/next buttons use
	 * this test before driving or following the service.
	 */
	private boolean isPlayingOwnPlaylist()
	{
		boolean isOwnPlaylist = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				isOwnPlaylist = playlist.matches(servicePlaylist);
			}
		}

		return isOwnPlaylist;
	}

	/**
	 * Always re-finds the seek bar, since onStop clears the field. While the service plays this
	 * playlist the bar is enabled; once prepared, max becomes the duration, position and times are
	 * filled in and, while playing, progressUpdater is posted. It then installs a listener that
	 * seeks only on user drags and sets the play/pause buttons. Otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingOwnPlaylist())
			{
				seekBar.setEnabled(true);

				boolean playerPrepared = audioService.isPrepared();
				if (playerPrepared)
				{
					seekBar.setMax(audioService.getDuration());

					// A null title view means the title was not set since onStop or playTrackAt,
					// so it is fetched from the service here.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// A duration of -1, like a position of -1, shows 0:00.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored, so updates from progressUpdater and the receiver never cause a
						// seek.
						if (fromUser)
						{
							if (audioService != null)
							{
								// A drag while another playlist plays only moves the time text,
								// not the player.
								if (isPlayingOwnPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause is shown only when isPlaying is true and the service plays this playlist; otherwise
	 * play is shown. Once both buttons are found, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingCurrentPlaylist = false;

		if (isPlaying)
		{
			isPlayingCurrentPlaylist = isPlayingOwnPlaylist();
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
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
	 * Selects index in the playlist first, then reads the item from the adapter; when the adapter
	 * has no item there nothing is sent. The playlist goes to the service and a play intent with
	 * TRACK_INDEX is started. Without a bound service nothing plays, although the playlist's index
	 * has already moved.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// recyclerView must already exist, as onCreate ensures.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.startOffset = 0;
			audioService.setResumePlayback(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			serviceIntent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text from the service.
			trackTitleView = null;

			// When not yet bound, the same play intent is also used to bind, and
			// onServiceConnected then syncs the controls.
			if (!(serviceBound))
			{
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Also records the text in statusText, which the receivers compare with the no-track message
	 * and onSaveInstanceState keeps across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use and later swaps in the current playlist, then scrolls to
	 * the top row stored by savePlaylistState, 0 when none. When shouldRefreshList is set and a
	 * service is bound, the first track plays if the service is stopped, or paused on another
	 * playlist, and the flag is cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93103));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences opens this activity's own file, separate from the file holding the
			// shuffle and repeat modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int arrayIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(arrayIndex);
				}
			}

			if (shouldRefreshList && playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
				{
					playTrackAt(0);
				}

				shouldRefreshList = false;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when unset; valueOf throws for a stored
	 * name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks
	 * apply only when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in the inactive tint; SHUFFLE only
	 * switches the tint to active and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and the service's playlist, shuffling them when
	 * SHUFFLE is chosen, then redraws the indicator, stores the mode with a synchronous commit and
	 * toasts reasonText when it is non-empty. Choosing SEQUENTIAL only changes the mode fields;
	 * neither list is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String reasonText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffleServicePlaylist = true;

				if (playlist != null)
				{
					// When sharesOrderWith says the service copy shares order with the activity
					// playlist, which was just shuffled above, shuffling it a second time is
					// skipped.
					shuffleServicePlaylist = !servicePlaylist.sharesOrderWith(playlist);
				}

				if (shuffleServicePlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();

			if (edit != null)
			{
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		if (!(reasonText == null || reasonText.length() <= 0))
		{
			showToast(reasonText);
		}
	}

	/**
	 * Same scheme as loadShuffleMode: the stored name, OFF when unset, and valueOf throws for an
	 * unknown name; the fallbacks apply only without a preferences object.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
	 * ALL_TRACKS the plain icon active; in each case the SRC_IN filter set last is the one that
	 * applies.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
	 * through its playlist; the mode is then stored and toasted the same way.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String reasonText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.fennorex.anachidhamasiya.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();

			if (edit != null)
			{
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (!(reasonText == null || reasonText.length() <= 0))
		{
			showToast(reasonText);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, and with a playlist its
	 * player state name and current index, in this activity's preferences. Nothing is written
	 * while layoutManager is null. refreshPlaylistView scrolls back to the stored row.
	 */
	private void savePlaylistState()
	{
		int topIndex = 0;

		if (layoutManager != null)
		{
			topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
			{
				topIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();

				if (edit != null)
				{
					edit.putInt("listIndex", topIndex);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());

						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;

		if (v != null)
		{
			switch (v.getId())
			{
			// Play hands the playlist to the service and starts its play action at the playlist's
			// current index, or 0 without a playlist; before the service is bound the click does
			// nothing.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennorex.anachidhamasiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// With this playlist playing, the service moves to the previous track; otherwise only
			// the activity playlist's current index moves back and the rows are redrawn, with no
			// playback started.
			case R.id.prev:
				if (isPlayingOwnPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Same split as previous: the service advances when it plays this playlist, otherwise
			// only the activity playlist's index moves forward with a manual reason.
			case R.id.next:
				if (isPlayingOwnPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Decides from the stored mode, so the toggle follows what the indicator and the menu
			// show.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with a
			// toast.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode)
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
				break;
			}
		}
	}

	/**
	 * Builds the controls and list, restores the dialog and status state, then obtains the
	 * playlist. When the manager is idle, an expandable playlist is loaded from the saved file and
	 * a non-expandable one is built straight from the resource arrays and shown. When the manager
	 * is still busy, its result arrives later through PlaylistManagerReceiver, registered in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93103_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);

			// NO_ID leaves the inflated music controls layout with its own id.
			stub.setInflatedId(View.NO_ID);
			{
				View inflated = stub.inflate();

				if (inflated == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// Set click listeners for the play/pause button so we can handle them ourselves.

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = null;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The recycler view must exist in the layout; it is used without a null check here, in
		// playTrackAt and in the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean fileInfoTaskPending = false;

		if (accentColor == -1)
		{
			accentColor = AppThemeHelper.getAccentColor(this);
		}

		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// fileInfoTaskPending records that an info fetch was under way when the state was
			// saved.
			fileInfoTaskPending = (pendingTrackItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		shouldRefreshList = false;

		// While the manager is already loading or expanding, no new request is started here.
		if (!(Audio93103_PlaylistManager.isLoadingOrExpanding(this)))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93103_track_types, R.array.Audio93103_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the info
				// dialog is showing or its fetch is pending.
				loadPlaylist(!(showingTrackInfo || fileInfoTaskPending) ? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// A non-expandable playlist needs no manager round trip: it is built synchronously
				// from the four resource arrays with the stored modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio93103/playlist_523837_550641_93103";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio93103_track_files, R.array.Audio93103_track_titles, R.array.Audio93103_track_descriptions, R.array.Audio93103_track_types);
				resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Without saved state the expandable flag is computed here, since no saved value
			// exists to restore.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93103_track_types, R.array.Audio93103_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again for an expansion still running; if the menu item does not
			// exist yet, showRefreshProgress defers it to onCreateOptionsMenu.
			if (Audio93103_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so colors come from the theme; onToolbarSwatchReady
		// applies them again with the swatch's control color.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info task and drops the service reference; unbinding already happened
		// in onStop.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onStart()
	{
		// Binds AudioService unless it is bound or a bind is under way, registers each of the
		// three receivers once, the null checks pairing with onStop clearing them, and then syncs
		// the seek bar with the service.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!(serviceBound))
		{
			if (!(serviceBinding))
			{
				serviceBinding = true;

				Intent intent = new Intent("com.fennorex.anachidhamasiya.audio.action.START", null, this, AudioService.class);

				intent.putExtra("com.fennorex.anachidhamasiya.extra.PLAYER_TYPE", 0);

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED");

			filter.addAction("com.fennorex.anachidhamasiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.anachidhamasiya.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.fennorex.anachidhamasiya.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.anachidhamasiya.Audio93103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist, a manager status of EXPANDED triggers a new expansion and
		// SAVED a reload with the one-day max age; any other status starts nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdBannerHelper.reset();

			PlaylistStatus status = Audio93103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the cache pass, unbinds, unregisters the receivers and drops cached
		// views.
		super.onStop();

		if (playlistExpandable)
		{
			if (!(Audio93103_PlaylistManager.isSavingOrExpanding(this)))
			{
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds also when the bind has not completed yet, and resets both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onServiceConnected starts the blinking again when the player is still paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle and updateSeekBar look the views up again after the activity
		// returns.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean handle = false;

		return handle;
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so all instances share it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the dialog, track info, refresh and title state under the keys onCreate reads.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is showing and its scroll view
		// exists; otherwise onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();

					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Stores the list position and current track on every pause, so refreshPlaylistView can
		// scroll back.
		super.onPause();

		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		Object retainedObject = null;

		// Marks that state is being retained across a configuration change; onPause clears the
		// flag.
		retainingConfig = true;

		retainedObject = super.onRetainCustomNonConfigurationInstance();

		return retainedObject;
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean isDetail = false;

		return isDetail;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean enabled = true;

		return enabled;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int controlColor)
	{
		// A color of -1 means no swatch, so the controls background stays; controlColor is passed
		// on either way and applyThemeColors treats -1 as use the theme.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// With the grant now present and a request pending, the flow continues to the storage
		// permission step; otherwise the pending pair is cleared.
		if (requestCode == 50)
		{
			boolean okay = canWriteSettings();

			if (okay)
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					requestWriteAndSaveTrack(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Finishes a storage permission request from requestWriteAndSaveTrack, using pendingItemId
		// as the playlist position; a denied or empty result sets nothing. The pending pair is
		// cleared for every request code, including those passed to the superclass.
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates each managed dialog once; onPrepareDialog runs before every show and does the
		// actual work.
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);

			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing showingTrackInfo on OK or cancel stops onPrepareDialog from
						// filling the dialog and stops a recreated activity from restoring it.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the spinner cancels the running info task and removes the dialog, so the
			// next request creates it afresh.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each of the artist, album, year, stream and description sections is
		// shown only with non-empty text and hidden otherwise. For the spinner, this is where the
		// fetch starts: a live stream gets an HTML metadata task unless its URI equals
		// lastBadHtml, an asset gets an asset task on its file descriptor, and any other item a
		// local file task.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Don't display the dialog if we are not supposed to be showing it.

			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
				{
					// An empty or missing title falls back to the no-title text.
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleTextView.setText(trackTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (!(trackArtist == null || trackArtist.length() <= 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (!(trackAlbum == null || trackAlbum.length() <= 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (!(trackYear == null || trackYear.length() <= 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (!(trackShoutcast == null || trackShoutcast.length() <= 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (!(trackDescription == null || trackDescription.length() <= 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the dialog has laid out
							// its text; the offset is restored only when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// pendingTrackItem is set by the context menu just before showDialog.
			final AudioItem theTrackItem = pendingTrackItem;

			if (theTrackItem != null)
			{
				if (theTrackItem.trackType.isLiveStream())
				{
					if (differsFromLastBadHtml(theTrackItem.uri))
					{
						pendingTrackItem = theTrackItem;

						HtmlInfoListener htmlInfoListener = new HtmlInfoListener(this, theTrackItem);
						HtmlInfoTask htmlInfoTask = new HtmlInfoTask(htmlInfoListener);

						trackInfoTask = htmlInfoTask;
						htmlInfoTask.execute(new String[] {theTrackItem.uri});
					}
					else
					{
						// The URI matches the last bad HTML, so no fetch is started and the dialog
						// shows the item without stream metadata.
						showTrackInfo(theTrackItem, ShoutcastMetadata.none());
					}
				}
				else
				{
					pendingTrackItem = theTrackItem;

					FileInfoListener fileInfoListener = new FileInfoListener(this, theTrackItem);

					if (theTrackItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);

						trackInfoTask = assetInfoTask;
						try
						{
							// Assets sit under the playlist folder when one is set: folder "audio"
							// and URI "a.mp3" open "audio/a.mp3"; with a null or empty folder the
							// URI is opened as it is.
							String filename = theTrackItem.uri;
							String path = playlist != null ? playlist.folder : null;

							if (path != null && !("".equals(path)))
							{
								filename = path + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// On failure the state is cleared and the dialog is replaced through a
							// post, since this runs while that same dialog is being prepared. The
							// track info then shows the item's own title and description.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoFallback(this, theTrackItem));
							}
						}
					}
					else
					{
						// Items that are neither live streams nor assets are read through
						// LocalFileInfoTask with their URI.
						LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask(fileInfoListener);

						trackInfoTask = localFileInfoTask;
						localFileInfoTask.execute(new String[] {theTrackItem.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new TrackInfoErrorNotifier(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean supResult;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the action bar with its own icon; otherwise it is removed from the
		// menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set; a spinner requested before
		// the menu existed starts now on the new item.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		supResult = super.onCreateOptionsMenu(inflater, menu, false);

		return supResult;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean supResult = false;
		String text;
		String nowPlaying;
		Intent shareIntent = null;

		switch (item.getItemId())
		{
			case R.id.share:
				// Share text prefers the prepared player: the listening-to text around the
				// now-playing text, plus the current item's URI when it is a web URI. Otherwise
				// the playlist's current item goes through formatNowPlaying, and with nothing at
				// all the app label is used.
				text = "";

				if (audioService != null && audioService.isPrepared())
				{
					nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isWebUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}

						text = text + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, accentColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);

				supResult = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				supResult = true;
				break;

			case R.id.refresh:
				// Stores the list position first, then rebuilds the playlist from the resource
				// arrays.
				savePlaylistState();

				expandPlaylist();

				supResult = true;
				break;

			// Shuffle choices from the menu apply without a toast and leave supResult false, so
			// the superclass also sees the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices need a playlist; without one nothing changes and the superclass
			// handles the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					supResult = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					supResult = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					supResult = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				supResult = true;
				break;

			default:
				break;
		}

		return supResult || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored modes each time the menu opens.
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);

		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);

		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();

			if (subMenu != null)
			{
				int itemId;

				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int listIndex)
	{
		// Negative positions are ignored.
		if (listIndex >= 0)
		{
			playTrackAt(listIndex);
		}
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		// Every entry is added with the action as group id and the row position as item id, which
		// onContextItemSelected reads back. The info entry needs a playlist item at that position,
		// and the ringtone entry also needs a phone radio.
		Playlist tempPlaylist = playlist;

		if (tempPlaylist != null)
		{
			if (tempPlaylist.isValidIndex(position))
			{
				AudioItem audioItem = tempPlaylist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);

					menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean supResult = false;
		Intent intent = null;
		String text;
		// The item id is the playlist position and the group id the action. Handled groups return
		// true even when their checks fail and nothing happens; unknown groups go to the
		// superclass.
		int menuId = item.getItemId();

		if (menuId != -1)
		{
			switch (item.getGroupId())
			{
			// Ringtone, notification and alarm share one flow: with settings writable it goes
			// straight to the storage step, otherwise it asks for the settings grant first.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					boolean okay = canWriteSettings();

					if (okay)
					{
						requestWriteAndSaveTrack(REQUEST_SET_RINGTONE, menuId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuId);
					}
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					boolean okay = canWriteSettings();

					if (okay)
					{
						requestWriteAndSaveTrack(REQUEST_SET_NOTIFICATION_SOUND, menuId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuId);
					}
				}
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmEnabled)
				{
					boolean okay = canWriteSettings();

					if (okay)
					{
						requestWriteAndSaveTrack(REQUEST_SET_ALARM_SOUND, menuId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuId);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					// A local copy of the playlist field is used for the share steps below.
					Playlist tempPlaylist = playlist;

					if (tempPlaylist != null)
					{
						AudioItem audioItem = tempPlaylist.getItem(menuId);

						if (audioItem != null)
						{
							text = formatNowPlaying(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuId);

					if (audioItem != null)
					{
						audioItem.trackType.isLiveStream();

						// Setting pendingTrackItem before showDialog lets the spinner's
						// onPrepareDialog pick the item up and start the fetch.
						pendingTrackItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Downloads go straight to the bound cache service when available, or are started as
			// an AudioCacheService intent; download-and-play passes true where plain download
			// passes false.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							intent = new Intent("com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", true);

							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							intent = new Intent("com.fennorex.anachidhamasiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fennorex.anachidhamasiya.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_REMOVE_DOWNLOADED_FILE:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(menuId);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
				playTrackAt(menuId);
				break;

			case CONTEXT_MENU_PLAY_NEW_PLAYLIST:
				playTrackAt(menuId);
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
				{
					audioService.startOffset = 0;

					audioService.setResumePlayback(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
				{
					audioService.startOffset = 0;

					audioService.setResumePlayback(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;

			// Resets a track's saved progress: the current track of the playing playlist is also
			// sought to 0 in the player, any other track only has its cache progress set to 0, and
			// without a cache service nothing changes for it.
			case CONTEXT_MENU_RESET_CURRENT_PLAYBACK:
				if (audioService != null && playlist != null)
				{
					boolean notifySetChanged;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
					{
						audioService.startOffset = 0;

						audioService.setResumePlayback(false);

						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(menuId), 0);
						}

						notifySetChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(menuId), 0);

						notifySetChanged = true;
					}
					else
					{
						notifySetChanged = false;
					}

					if (notifySetChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuId);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.fennorex.anachidhamasiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.fennorex.anachidhamasiya.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			supResult = true;
		}
		else
		{
			supResult = super.onContextItemSelected(item);
		}

		return supResult;
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by its which argument; dismissing
		// without a button goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.yes, yesListener)
			.setNegativeButton(android.R.string.no, yesListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before the menu exists there is no item for the spinner, so the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a spinner asked for before the menu existed does not
	 * start after being hidden.
	 */
	void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Takes the active tint from controlColor, or from the toolbar theme when it is -1; without a
	 * theme it keeps its previous value. The inactive tint is derived from the theme, or equals
	 * the active one. Shuffle and repeat get the inactive tint here, and updateShuffleIndicator
	 * and updateRepeatIndicator recolor them by mode.
	 */
	private void applyThemeColors(int controlColor)
	{
		if (controlColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = controlColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarTheme), activeColor);
		}

		ImageView imageView = null;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// Builds "title (artist, album, year)" plus the link for web items, wrapped in the "listening to" text;
	// empty when there is nothing to name.
	private String formatNowPlaying(AudioItem audioItem)
	{
		String identifier;

		if (audioItem != null)
		{
			identifier = audioItem.title;

			if (identifier != null && identifier.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Example: title "Song", no artist, album "Live" and year "1999" give "Song
					// (Live, 1999)"; with none of the three it stays "Song".
					String details = identifier + " (";

					if (hasArtist)
					{
						details = details + artist;

						if (hasAlbum)
						{
							details = details + ", " + album;
						}

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}

					identifier = details + ")";
				}

				// A web URI is appended only after a title; without a title the URI is used alone
				// in the branch below.
				if (audioItem.isWebUri())
				{
					if (identifier.length() > 0)
					{
						identifier = identifier + " ";
					}

					identifier = identifier + audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					identifier = audioItem.uri;
				}
				else
				{
					identifier = "";
				}
			}
		}
		else
		{
			identifier = "";
		}

		return identifier.length() > 0 ? getString(R.string.listening_to, identifier) : "";
	}

	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);

				this.toast.show();
			}
		}
	}
}
