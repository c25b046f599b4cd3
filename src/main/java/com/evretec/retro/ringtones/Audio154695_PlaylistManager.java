/*
 * Runs playlist LOAD, EXPAND and SAVE requests as queued intents on the service's worker thread,
 * and reports each result both through local broadcasts and through AudioService callbacks. Every
 * status change goes through setStatus, which keeps an in-memory copy for the broadcast extras and
 * writes the status to private shared preferences so the static helpers can read it from any
 * context. The static lastPlaylist is filled by a successful load or expand, or by
 * setLastPlaylist, and is the input that EXPAND and SAVE work on. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags and stops any loader or expander currently in
 * use on the worker thread.
 */
package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is written to private shared preferences, so the static helpers can read it
 * without a running instance.
 */
public class Audio154695_PlaylistManager extends IntentService {
	private static final String TAG = "Audio154695_PlaylistManager";

	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile; it
	 * mirrors the value last stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and the loaded
	 * and expanded broadcasts set it just before sending.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * An IntentService must have a constructor with no arguments
	 */
	public Audio154695_PlaylistManager(){
		super(TAG);
	}
	
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.LOAD", 
				null, context, Audio154695_PlaylistManager.class);
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check off, since it only runs when maxAgeMillis is above 0.
		// When this extra is absent, onHandleIntent defaults to DateUtils.DAY_IN_MILLIS, 24 hours.
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished without cancellation or failure and passed
	 * the age check; otherwise it returns null. On a cancelled load no status is set here, and
	 * onHandleIntent then records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null){
			try {
				long then = System.currentTimeMillis(); // deliberately want a time just before load

				playlistLoader.load(this, filename);

				if ((!playlistLoader.isCancelled()) && (playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED)){
					// Check for playlist age, but only if we load it completely
					long age = then - playlistLoader.timestamp;
					// Example: then = 1,000,000 and timestamp = 900,000 give age 100,000 ms, well
					// under a one-day limit of 86,400,000, so the playlist is FRESH; a timestamp
					// later than then gives a negative age and counts as STALE.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)){
						// The playlist is older than allowed (or dated in the future).
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = new Playlist(playlistLoader, this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the PLAYLIST_LOADED broadcast goes out
					// from onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED){
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Returns UNKNOWN when no status has ever been stored; the preferences name must match the one
	 * used in putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(
				"com.evretec.retro.ringtones.Audio154695.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")){
			String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}
	
	public static String getPreferencesName() {return "com.evretec.retro.ringtones.Audio154695.PlaylistManager.";}

	/**
	 * Lets other code choose which playlist a later SAVE or EXPAND will use.
	 */
	static void setLastPlaylist(Playlist playlist){lastPlaylist = playlist;}
	/**
	 * 
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist!= null) && (filename != null) && (!"".equals(filename))){
			setStatus(PlaylistStatus.SAVING); 
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader)
				return;
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Must run before any broadcast that reads status, since broadcastError and
	 * broadcastPlaylistNotLoaded copy its name into the STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);


		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", filename);
			
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus statusValue){
		SharedPreferences sp = getSharedPreferences(
				"com.evretec.retro.ringtones.Audio154695.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null){
				editor.putString(key, statusValue.name());
				// commit writes synchronously, so the new status is visible to readStatus before
				// this returns; this runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra lets receivers tell which step failed or was cancelled; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();

		intent.setAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist){
		if (playlist != null){
			Intent intent = new Intent();
			intent.setAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that a receiver calling getLastPlaylist gets this playlist;
			// a null playlist sends nothing.
			lastPlaylist = playlist;
			intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is whichever one loadPlaylist left, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist){
		Intent intent = new Intent();
		intent.setAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the unexpanded playlist, so a later SAVE writes the expanded one.
		lastPlaylist = playlist;
		intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist(){
		return lastPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so they answer without a running service, but they
	 * also report the last status stored after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast method uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If this fires up while playlist is being expanding, the expanding will be CANCELLED
		if (status != PlaylistStatus.SAVING 
				&& (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))){
			// This step is skipped while SAVING, because savePlaylist also keeps its loader in
			// playlistLoader.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.PENDING || playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.RUNNING)){
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always sends 0, which
			// disables the check.
			final long maxAgeMillis = intent.getLongExtra("com.evretec.retro.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a CANCEL that arrived during the load wins over whatever
			// status the load reached.
			if (cancelled 
					|| (playlistLoader != null && playlistLoader.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING); // never mind what end status it really ended in
				broadcastError(filename, null);
				return;
			}
			// A null result means not found, stale or failed; the receiver reads which one from
			// the STATUS extra.
			if (playlist == null)
				broadcastPlaylistNotLoaded(filename);
			else
				broadcastPlaylistLoaded(filename, playlist);

		} else if("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.EXPAND".equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local so that the rest of this expansion uses one playlist even if
			// lastPlaylist is replaced meanwhile.
			Playlist original = lastPlaylist;
			if (original == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = original.id; // needed for the broadcast if expansion is cancelled

			Playlist expanded = null;
			
			// Each resource id defaults to 0 when its extra is missing.
			int filesResId = intent.getIntExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.evretec.retro.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.evretec.retro.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.evretec.retro.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a filename other than the empty string.
			boolean save = (!"".equals(filename)) 
							&& intent.getBooleanExtra("com.evretec.retro.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null){
				Resources resources = getResources();
				if (resources != null){
					playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
					if (playlistExpander != null){

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Carries the position and playback modes over, so the expanded playlist
						// resumes where the original was.
						playlistExpander.currentIndex = original.currentIndex;
						playlistExpander.repeatMode = original.repeatMode;
						playlistExpander.shuffleMode = original.shuffleMode;
						playlistExpander.autoPlay = original.autoPlay;

						// Expand with the resource arrays, then build the new playlist
						expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Tested before the null check, so an expansion cut short by cancel reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()){ // Cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expanded == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the broadcast, matching the order used for loading.
			AudioService.onPlaylistExpanded(expanded);
			if (expanded != null){
				broadcastPlaylistExpanded(expanded);
			}
			
			// Runs in the same intent, so the stored status moves from EXPANDED to SAVING and then
			// to SAVED or ERROR_SAVING.
			if(save){
				savePlaylist(expanded, filename);
				return;
			}
		} else if("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.SAVE".equals(action)){
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(lastPlaylist, intent.getStringExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME"));
		} else if("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.CANCEL".equals(action)){
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker thread is still busy with an earlier request.
		if (intent != null && "com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			// The flag belongs to this instance; LOAD checks it after loading and EXPAND checks it
			// before building.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
