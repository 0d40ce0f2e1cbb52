package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService that loads, expands and saves Audio554517's playlists and
 * reports its progress through local broadcasts.</p>
 */
public class Audio554517_PlaylistManager extends IntentService {

	/** Prefix of all Intent actions and broadcasts */
	private static final String ACTION_PREFIX = "com.mivorio.rhomairama.car.Audio554517.PlaylistManager.";
	/** Prefix of all Intent extras */
	private static final String EXTRA_PREFIX = "com.mivorio.rhomairama.car.PlaylistManager.";

	/** Action to load the Playlist from a file */ 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action to save the current Playlist to a file */ 
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Action to expand the current Playlist */ 
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action to cancel any active file load / Playlist expansion activities */ 
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Broadcast to signal a Playlist has been loaded */ 
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast to signal a Playlist has not been loaded */ 
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast to signal a Playlist has been expanded */ 
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast to signal a Playlist has been saved to a file */
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Broadcast to signal an error has occurred while expanding/loading/saving a Playlist */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/** Key of the Playlist's filename */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** How old (in milliseconds) loaded data may be before it is considered stale */
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Flag to save the newly expanded Playlist to the given file */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** The files resource identifier for our Playlist */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The titles resource identifier for our Playlist */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The descriptions resource identifier for our Playlist */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The track types resource identifier for our Playlist */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** Key of the Playlist's unique identifier */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in the error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** Name of the shared preferences file used to store this service's current status */
	private static final String PREFS_NAME = "com.mivorio.rhomairama.car.Audio554517.PlaylistManager";
	
	/** The currently active Audio554517 Playlist */
	private static Playlist currentPlaylist;

	/** This service's current PlaylistStatus */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** An object capable of loading / saving a Playlist to a file */
	private volatile Playlist.PlaylistFile fileHandler;
	/** An object capable of handling the expansion of an existing playlist */
	private volatile Playlist.PlaylistExpander expander;

	/** The LocalBroadcastManager that all broadcast Intents are sent to */
	private LocalBroadcastManager broadcaster;

	/** Allows for a cancellation of this service via the startService() method (by issuing an Intent with action = ACTION_CANCEL) */
	private volatile boolean cancelled;
	
	/**
	 * <p>Create a new Audio554517_PlaylistManager instance.</p>
	 */
    public Audio554517_PlaylistManager() {
        // IntentService handles intents one at a time, in order, on a worker thread with this
        // name.
        super("Audio554517_PlaylistManager");
    }

    /**
     * Prepare an Intent that will configure our PlaylistManager to load its Playlist.
     * @param context The calling Context.
     * @param filename The name of the Playlist's file.
     * @return An Intent that can be started by the calling component.
     */
	static Intent createLoadIntent(Context context, String filename) {

	    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio554517_PlaylistManager.class);
	    
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    
	    // A max age of 0 disables the staleness check.
	    long maxAgeMilliSecs = 0;
	    // The 24-hour default in onHandleIntent applies only when this extra is absent, so intents
	    // built here never go stale.
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, maxAgeMilliSecs);
		
	    return loadIntent;
	    
	}

	/**
	 * Load the Playlist from the given filename.
	 * @param filename The name of the Playlist's file.
	 * @param maxAgeMillis How old the data can be before it is considered stale (0 disables the check).
	 * @return The Playlist object that was loaded. If there is some problem reading the Playlist, a null is returned.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	// The field is replaced before the blocking load so that onStartCommand and onDestroy can
    	// mark this load as cancelled.
    	fileHandler = new Playlist.PlaylistFile();
    	if (fileHandler == null) return null;
        
    	Playlist item = null;
    	
		// Returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with the status unchanged
		// when the load is cancelled or fails.
		try {
			
            long now = System.currentTimeMillis();
            
			fileHandler.load(this, filename);

			// If loading was cancelled or failed, return a null reference to our caller
			if (fileHandler.isCancelled() || fileHandler.state == Playlist.PlaylistFile.FileState.FAILED)
				return null;
			
            // A timestamp in the future counts as stale too; e.g. with max age 86,400,000, a file
            // saved 25 hours ago gives 90,000,000 and is STALE.
            long expiry = now - fileHandler.timestamp;
            if (maxAgeMillis > 0 && (expiry < 0 || expiry > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            item = new Playlist(fileHandler, this);
            // FRESH is stored before AudioService is told about the new Playlist.
            setStatus(PlaylistStatus.FRESH);

            AudioService.playlistLoaded(item);

		} catch (FileNotFoundException nferr) {

			// The file could not be found, quietly exit
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException ioerr) {
			ioerr.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
        return item;
    }

	/**
	 * Read this app's PlaylistStatus from the shared preferences file.
	 * @param context
	 * @return The current PlaylistStatus of Audio554517's Playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Read the status from the shared preferences file for Audio554517_PlaylistManager
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// A missing key reads as UNKNOWN. A stored name that matches no constant makes valueOf
		// throw IllegalArgumentException, so renaming a constant affects saved values.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Provide external classes with the prefix we use for our Intent actions.
	 * 
	 * @return The prefix string for the Intent actions and broadcasts of this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param currentPlaylist Set the current static Playlist object to an external Playlist object.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio554517_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the given Playlist to a file (Context.MODE_PRIVATE is used to create the FileOutputStream).
	 * 
	 * Note: If the Playlist or the filename is null or an empty string, or saving fails,
	 * the error is reported via Broadcast.
	 * 
	 * @param filename The unqualified filename of the Playlist.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {

		// Missing input still produces an error broadcast, possibly with a null filename.
		if (currentPlaylist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Create a file handler for our Playlist File
		fileHandler = new Playlist.PlaylistFile(currentPlaylist);
		if (fileHandler == null)
			return;

		// Set the saving state before starting the long I/O file operation.
		fileHandler.state = Playlist.PlaylistFile.FileState.SAVING;
		
		DataOutputStream out = null;

		try {

			try {

				// MODE_PRIVATE replaces any existing file of that name.
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

				// Save the Playlist to the output stream 
				fileHandler.write(out);

				fileHandler.state = Playlist.PlaylistFile.FileState.SAVED;

			} catch (IOException err) {

				fileHandler.state = Playlist.PlaylistFile.FileState.FAILED;
				// Rethrown so the outer catch reports ERROR_SAVING; the finally still flushes and
				// closes. An exception from flush or close also lands in the outer catch.
				throw err;

			} finally {

				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}

			}

			// Reached only when writing and closing both succeeded; the return skips the error
			// report below.
			setStatus(PlaylistStatus.SAVED);

			// Announce save completed via Intent
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;

		} catch (IOException err) {
			err.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus stat)
    {
        // The status is persisted so the static queries, which read preferences rather than this
        // field, see it. commit() writes synchronously.
        status = stat;

        // Save the new status in the shared preferences file for Audio554517_PlaylistManager
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

        	SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
            	prefsEditor.putString("STATUS", stat.name());
        		prefsEditor.commit();
        	}

        }
    }

	/**
	 * Announce (via Broadcast) that an error occurred (contains this service's current status Enum value)
	 * @param filename The filename of an associated Playlist.
	 * @param playlistId The identifier of an associated Playlist.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Callers must set the status first, because the broadcast carries its current value.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);

	}

	
	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist is called. The field is
	 * static, so it outlives this service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return True if the PlaylistManager is expanding the Playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;

	}

	/**
	 * @return True if the PlaylistManager is loading or expanding the Playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	/**
	 * @return True if the PlaylistManager is saving or expanding the Playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set here, because every broadcast from onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Mark a file operation that is still running as cancelled (unless a save is in progress).
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.state == Playlist.PlaylistFile.FileState.LOADING || fileHandler.state == Playlist.PlaylistFile.FileState.SAVING))
			fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
		// Cancel an expansion that is still running
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Null intents are ignored.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000l);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation wins over a loaded Playlist, which is then discarded and not made
			// current. Neither cancelled nor expander is reset, so a cancel earlier in this
			// instance marks every later load as cancelled.
			if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
				(expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null) {

				// Announce load completed via Intent
				if (playlist != null) {

	    			Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    		// The current Playlist is replaced only after a successful load.
		    		setCurrentPlaylist(playlist);

					// Send the filename and the Playlist's unique identifier with the broadcast.
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);

				}

			} else {

	    		Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_NOT_LOADED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
		    	// load failed without changing it.
		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(broadcastIntent);

			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// source mid-expansion.
			Playlist source = currentPlaylist;

			// An expansion needs a loaded Playlist.
			if (source == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
				
			}

			Playlist playlist = null;

			String parentId = source.id;

			// Ids default to 0, and getStringArray(0) throws Resources.NotFoundException, which is
			// not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename with the flag set passes here and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        if (cancelled) {

	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, source.id);

	        } else if (source != null) {

	        	Resources resources = getResources();

	        	if (resources != null) {

	        		// Stored in the field before expanding so that a cancel can reach it.
	        		expander = new Playlist.PlaylistExpander(source.id, source.name);

	        		if (expander != null) {
		        		
	        			String[] files = resources.getStringArray(filesResId);
			        	String[] titles = resources.getStringArray(titlesResId);
			        	String[] desc = resources.getStringArray(descResId);
			        	String[] types = resources.getStringArray(typesResId);

			        	// The source's settings are copied so the expanded Playlist keeps them.
			        	expander.options = source.options;
			        	expander.flags = source.flags;
			        	expander.mode = source.mode;
			        	expander.extras = source.extras;

			        	// Expand the Playlist from the given resource arrays
		           		playlist = expander.addTracks(files, titles, desc, types).build();

	        		}

	        	}
	        	
	        }

            // Check whether the expansion was cancelled
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, parentId);

            } else if (playlist != null) {

            	setStatus(PlaylistStatus.EXPANDED);
            	
				// AudioService receives the expanded Playlist, and it is told before the broadcast
				// goes out.
				AudioService.playlistExpanded(playlist);
            	
				// Announce expansion completed via Intent
				if (playlist != null) {

	    			Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_EXPANDED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    		setCurrentPlaylist(playlist);

					// Send the expanded Playlist's unique identifier with the broadcast.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);

				}

	    		// Write the Playlist to file if we are supposed to after expanding it
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
            	
            } else {

            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, parentId);

            }

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancellation is handled in onStartCommand()
		}

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Stops this service when the intent asks to cancel any ongoing activity
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread so the cancel takes effect while an earlier intent
			// is still running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// Mark any file operation as cancelled
				if (fileHandler != null)
					fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;

				// Cancel any expansion
				if (expander != null)
					expander.cancel();

				// stopSelf() stops the service even with intents still queued. The running
				// onHandleIntent is not interrupted and sees the flags only where it checks them.
				stopSelf();

			}
		}

		// super must run so IntentService queues the intent; a cancel intent also reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
