/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying the file name, playlist id or status. Each step
 * records a PlaylistStatus in a field and also in private SharedPreferences, so other components
 * can check progress through readStatus and the is... helpers without binding to the service. A
 * loaded or expanded playlist is kept in a static field shared across the package. EXPAND reads
 * that playlist as a skeleton, fills it from four string-array resources, and can save the result
 * afterwards. CANCEL is handled in onStartCommand on the main thread, so it can flag and stop the
 * loader or expander while a queued request is still being worked on.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fennorex.anachidhamasiya.Playlist.PlaylistExpander;
import com.fennorex.anachidhamasiya.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93105_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions sent to listeners; each is sent with CATEGORY_DEFAULT, so a receiver's
	 * intent filter must include that category to match.
	 */
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = 
				       "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = 
			       "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = 
		       "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = 
		       "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = 
		       "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Actions accepted in start intents; CANCEL is acted on in onStartCommand, not in
	 * onHandleIntent.
	 */
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = 
			               "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.LOAD";
	
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = 
            "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.SAVE";
	
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = 
            "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.EXPAND";
	
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = 
            "com.fennorex.anachidhamasiya.Audio93105.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = 
			                   "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILENAME";
	
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Long extra; zero or negative turns off the age check, and when it is absent LOAD uses one
	 * day.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = 
			                   "com.fennorex.anachidhamasiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.STATUS";
	
	/**
	 * Int extras naming the string-array resources read during EXPAND; when absent they default to
	 * 0.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = 
            "com.fennorex.anachidhamasiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// String key used on Android SharedPreferences
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status; 
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects every later request
	 * this instance handles.
	 */
	private volatile boolean        cancelled;
	
	/**
	 * Replaced for each request so a cancel reaches whichever loader or expander is currently in
	 * use.
	 */
	private volatile PlaylistLoader   playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	public Audio93105_PlaylistManager() {
		
		super("Audio93105_PlaylistManager");
		// Only the field starts as UNKNOWN; the stored preference keeps its old value until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough;
	 * the outcome is left in status as FRESH, STALE, NOT_FOUND, CANCELLED_LOADING or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
				{
					// If we were given a maximum age for the playlist (in milliseconds)
					// get the playlist's age and compare with that value.
					boolean ignorePlaylist = false;
					// Example: maxAgeMillis 86400000 and a file written three hours ago gives an
					// age of 10800000, which is within the limit, so the file is read.
					long playlistAge = now - playlistLoader.lastModified;
					if (maxAgeMillis > 0) {

						// A negative age, meaning a modification time later than now, is treated
						// as stale, just like an age over the limit.
						if ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)) {
							ignorePlaylist = false;
						} else {
							ignorePlaylist = true;
						}
					} else {
						ignorePlaylist = false;
					}
					
					if (ignorePlaylist) {
						// The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
						// with STALE as the status.
						setStatus(PlaylistStatus.STALE);
					} else {
						// If there are no maximum age constraints or the playlist's age is within
						// the maximum allowed age, create the playlist from the file
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Reads the preferences file that setStatus writes and returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = 
				context.getSharedPreferences(
									"com.fennorex.anachidhamasiya.Audio93105.PlaylistManager", 
		                            MODE_PRIVATE);
		
		if ((sharedPrefs != null) && (sharedPrefs.contains(Audio93105_PlaylistManager.STATUS_KEY))) {
			
			String statusName = sharedPrefs.getString(Audio93105_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * With a null playlist, or a null or empty name, it skips writing and reports ERROR_SAVING
	 * with an error broadcast; on success it records SAVED and then broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		boolean saved = false;
		
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, fileName);
					// Set only after write returns, so a failed write still reaches the error
					// path below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Let any listeners know that the playlist has been saved
		    		Intent playlistSaved = new Intent();
		    		playlistSaved.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		    		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		    		playlistSaved.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		    		sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		if (!saved) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored value is already updated when the next step runs
	 * or another component calls readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sharedPrefs = 
				getSharedPreferences(
									"com.fennorex.anachidhamasiya.Audio93105.PlaylistManager", 
		                            MODE_PRIVATE);
		if (sharedPrefs != null) {
			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the status first; the file
	 * name and id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent error = new Intent();
		error.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (fileName != null) {
			error.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(error);
	}
	
	/**
	 * These helpers use the stored status, so they reflect the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		boolean expanding = false;
		
		PlaylistStatus status = Audio93105_PlaylistManager.readStatus(context);
		
		expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = Audio93105_PlaylistManager.readStatus(context);
		
		loadingOrExpanding = ((status == PlaylistStatus.LOADING) ||
				              (status == PlaylistStatus.EXPANDING));
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = Audio93105_PlaylistManager.readStatus(context);
		
		savingOrExpanding = ((status == PlaylistStatus.SAVING) ||
				             (status == PlaylistStatus.EXPANDING));
		
		return savingOrExpanding;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public void onDestroy() {
		
		// While SAVING, the loader is left running so the write can finish; the expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
		
			// Cancel any loading of the playlist
			if (playlistLoader != null) {
				if ((playlistLoader.isRunning()) || (playlistLoader.isSaving())) {
					// The loader is cancelled by setting its state directly, as is also done in
					// onStartCommand.
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		// Cancel any expanding of the playlist
		if (playlistExpander != null) {
			if ((playlistExpander.isRunning()) || (playlistExpander.isExpanding())) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Runs on the worker thread, one queued intent at a time, in the order the intents were
		// started.
		if (workIntent != null) {
			
			String action = workIntent.getAction();
				 
		    if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
		    	
		    	// LOADING is recorded before the name is checked, so an empty name passes through
		    	// LOADING briefly before ERROR_LOADING.
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	String fileName = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		    	long   maxAgeMillis = workIntent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 
		    			                                      60 * 60 * 24 * 1000);
		    	if ((fileName == null) || ("".equals(fileName))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
		    	} else {
		    		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
		    		// Cancellation is checked only after loadPlaylist returns, through the
		    		// instance flag and the loader's and expander's own cancel states.
		    		if (!cancelled) {
		    			if (((playlistLoader == null) || !playlistLoader.isCancelled()) &&
		    			    ((playlistExpander == null) || !playlistExpander.isCancelled())) {
			    			// A null result sends PLAYLIST_NOT_LOADED with the status loadPlaylist
			    			// left, such as STALE or NOT_FOUND.
			    			if (playlist != null) {
			                	
			            		if (playlist != null) 
			            		{
			            			// Let any listeners know that the playlist has been loaded
				            		Intent playlistLoaded = new Intent();
				            		playlistLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
				            		playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				            		// Stored before the broadcast so receivers can fetch it with
				            		// getCurrentPlaylist.
				            		setCurrentPlaylist(playlist);
				            		playlistLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
				            		sendBroadcast(playlistLoaded);
			            		}
			            	} else {
			            		
			            		// Let any listeners know that the playlist could not be loaded,
			            		// and why
			            		Intent playlistNotLoaded = new Intent();
			            		playlistNotLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
			            		playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			            		playlistNotLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
			            		playlistNotLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
			            		sendBroadcast(playlistNotLoaded);
			            	}
		    			} else {
		    				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    				broadcastError(fileName, null);
		    			}
		        	} else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		        	}
		    	}
		    } 
		    else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
		    	
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// The skeleton is the playlist from the last load or expand; without one, this
		    	// falls through to ERROR_EXPANDING with no id.
		    	Playlist skeletonPlaylist = getCurrentPlaylist();
		    	Playlist expandedPlaylist = null;
		    	if (skeletonPlaylist != null) 
		    	{
		    		String playlistId = skeletonPlaylist.id;
		    		int filesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String fileName = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		    		// Only an empty name forces false; a null name still reads the flag, and
		    		// savePlaylist then reports ERROR_SAVING.
		    		boolean saveAfterExpanding = ! "".equals(fileName) ? workIntent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    		
		    		// Build the playlist
		    		
		    		Resources r = null;
		    		// A cancel that arrived earlier stops the request before any resources are
		    		// read, and the id is reported.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, skeletonPlaylist.id);
		    			return;
		    		} else if (skeletonPlaylist != null) {
		    			
		    			r = this.getResources();
		    			if (r != null) 
			    		{
		    				// Seeded with the skeleton's id and title; expand policy, shuffle,
		    				// repeat and owner are copied so the expanded playlist keeps them.
		    				playlistExpander = 
		    							new PlaylistExpander(skeletonPlaylist.id,
                                                             skeletonPlaylist.title);
		    				
		    				if (playlistExpander != null) 
		    				{
		    					String[] files = r.getStringArray(filesResId);
		    					String[] titles = r.getStringArray(titlesResId);
		    					String[] descriptions = r.getStringArray(descriptionsResId);
		    					String[] trackTypes = r.getStringArray(trackTypesResId);
		    					
		    					playlistExpander.expandPolicy = skeletonPlaylist.expandPolicy;
	    						playlistExpander.shuffleMode = skeletonPlaylist.shuffleMode;
	    						playlistExpander.repeatMode = skeletonPlaylist.repeatMode;
	    						playlistExpander.ownerClassName = skeletonPlaylist.ownerClassName;
		    					expandedPlaylist = 
		    							playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    		// The cancel check comes before the result check, so a cancel during expand
		    		// reports CANCELLED_EXPANDING even if a playlist was built.
		    		if ((playlistExpander != null) &&
		    			playlistExpander.isCancelled()) {
		    			
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (expandedPlaylist != null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		            		
	            		if (expandedPlaylist != null) 
	            		{
		            		Intent playlistExpanded = new Intent();
		            		playlistExpanded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
		            		playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaces the shared playlist before the broadcast, and the broadcast
		            		// comes before any save, so listeners hear EXPANDED before SAVED.
		            		setCurrentPlaylist(expandedPlaylist);
		            		playlistExpanded.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		sendBroadcast(playlistExpanded);
	            		}
	            		
	            		if (saveAfterExpanding) {
		            		// savePlaylist records SAVING and then SAVED or ERROR_SAVING, which
		            		// overwrites EXPANDED in the stored status.
		            		savePlaylist(expandedPlaylist, fileName);
		            	}
		    		}
		    		else {
		    			
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
		    	}
		    	else {
		    		
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    }
		    else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
		    	
		    	setStatus(PlaylistStatus.SAVING);
		    	String fileName = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		    	// Saves the shared static playlist; savePlaylist rejects it if it is null.
		    	savePlaylist(currentPlaylist, fileName);
		    }
		    else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
		    	
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}			
				
				// Stopping the service also triggers onDestroy, which repeats the loader and
				// expander cancels.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
