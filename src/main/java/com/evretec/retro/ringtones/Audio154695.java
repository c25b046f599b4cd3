/*
 * An activity that lists audio tracks, plays them through a bound audio service and offers
 * per-track actions: set as ringtone, notification or alarm sound, share, download, cancel or
 * delete a cached copy, and show track info. The playlist is built straight from four resource
 * arrays, or, when Playlist.isExpandable reports true, loaded or expanded by
 * Audio154695_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into the current playlist. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters them in turn. When the audio
 * service connects, the playlist is pushed to it or adopted from it. When the cache service
 * connects, CacheSyncTask brings each track's cache state into line with the files on storage and
 * with what is playing.
 */
package com.evretec.retro.ringtones;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so all three interfaces are passed as `this` when refreshList creates the
 * PlaylistAdapter.
 */
public class Audio154695 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * True while the track info dialog (id 2) is meant to be on screen. showTrackInfo sets it, and
     * the dialog's OK and cancel handlers clear it. It is saved in the instance state so that
     * onPrepareDialog can tell a real dialog from an empty one after recreation.
     */
    boolean showingTrackInfo;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity and consulted only through isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in the activity_000_classes array, worked out once in onCreate, or -1
     * when no entry matches. Share actions use it to look up a fallback title.
     */
    int activityIndex = -1;

    /**
     * Request code of a set-sound flow that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm. It is paired with pendingRequestItem, the track index. Both survive
     * the rationale dialog, the system permission prompt and the write-settings screen, and every
     * path that ends the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    /**
     * Replaced on every onStart with the value from PodcastPreferences, so this initial STREAM
     * only holds until the first start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so pressing the repeat indicator several times swaps
     * the text of the shown toast instead of queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Last text given to showStatusText. It is kept in the instance state so onCreate can put it
     * back on the title view after recreation.
     */
    private String statusText;

    private int noValueA = -536870913;
    private int noValueB = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindRequested is set as soon as bindService is called. Together they stop onStart and
     * playTrackAt from binding twice, and they let onStop unbind a bind that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With shareAllowed starting false, group 4 is neither offered
     * nor handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. Task callbacks use it to open and
     * remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation, so
     * playback is stopped when the user leaves but not when the pause comes from a rotation.
     */
    private int rotationAtCreate = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used only once:
     * refreshList or onServiceConnected plays that track and resets the field to -1.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    /**
     * Looked up lazily by the progress code and the position receiver, and shown or hidden by
     * blinkRunner.
     */
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    /**
     * Kept alongside the RecyclerView so that saveScrollPosition and restoreScrollPosition can
     * read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is built in onCreate, replaced by the service's instance
     * when that one isSameAs this one, and replaced by the manager's result on the LOADED and
     * EXPANDED broadcasts.
     */
    private Playlist playlist;
    private PlaylistTask playlistTask;
    /**
     * Started by cacheServiceConnection once the cache service is bound and a playlist exists, and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cached lookup of the track title view. It is dropped after playTrackAt and in onStop so the
     * next showStatusText finds it again.
     */
    private TextView titleView;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2) from the trackInfo* strings
     * below.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog, plus its scroll offset. All of them go into the
     * instance state so the dialog can be rebuilt after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so a recreated activity can rerun the fetch in onPrepareDialog(3), and it is cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed. hasNewHtml then returns false for
     * that URI, so reopening its info shows the title at once without trying again. It is volatile
     * because a task callback writes it, and it is saved in the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. onDestroy
     * and onUserLeaveHint read it to skip stopping playback during a configuration change.
     */
    private boolean configChanging;
    /**
     * The refresh menu item, held so its action view can be expanded as a progress indicator. It
     * stays null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * progress later. It is kept in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Handles the bind to the audio service and settles which playlist object both sides share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service. The null check below covers get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist means the service has nothing of its
                    // own, so this activity's list is handed over in the else branch.
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0)
                    {
                        // Should we replace our current playlist with the one from the service?
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoStart(false);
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
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                    }

                    // A pending autoplay from the intent takes priority over refreshPending.
                    // Either way both are consumed, so playback starts only once per request.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Handles the bind to the cache service. It makes sure the cache map is loaded from
     * "audio_cache.dat", asks for this activity's own cache file to be merged in, and starts a
     * cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            AudioCacheService cacheService;

            // Ensure current file is loaded so existing cache data is available.
            cacheService = audioCacheService;
            // The cache service may already hold a map under another key. In that case the old map
            // is stored and saved under its key before switching, so its entries are not lost.
            // With a map but an empty key, setCurrent is called with true. With no map at all, it
            // is called with false.
            String theFilename = "audio_cache.dat";
            if (theFilename.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!theFilename.equals(cacheService.currentKey))
                    {
                        if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0)
                        {
                            cacheService.setCurrent(theFilename, true);
                        }
                        else
                        {
                            AudioCacheService.putCache(cacheService.currentKey, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentKey);
                            cacheService.setCurrent(theFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrent(theFilename, false);
                }
            }
            cacheService = audioCacheService;
            // If a separate "Audio154695_cache.dat" exists and is not the current file,
            // AudioCacheLoader is started with the MERGE_AND_DELETE flag set to true, to fold it
            // into the current cache.
            theFilename = "Audio154695_cache.dat";
            if (theFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, theFilename) &&
                    !theFilename.equals(cacheService.currentKey))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", theFilename);
                intent.putExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync only runs when a playlist already exists. A playlist that arrives later
            // from the manager is not synced by this connection.
            if (playlist != null)
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio154695.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            playlistTask = null;
        }
    };
    private boolean audioCacheBound;
    /**
     * Each tick flips the current-time label between visible and invisible. When currentTimeView
     * is null nothing changes, including blinkVisible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's playback position to the seek bar and the time label, then posts itself
     * again after 1000 ms for as long as the service reports playing. When playback stops, the
     * chain ends by itself.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public final void run()
        {
            int progress;

            if (audioService == null || seekBar == null)
            {
                return;
            }

            progress = audioService.getCurrentPosition();
            // A position of -1 means the service has none. The label then reads "0:00", and -1
            // still goes to setProgress.
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                String currentDuration = TimeFormatter.format(progress);
                if (currentTimeView == null)
                {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText(currentDuration);
                }
            }
            else
            {
                seekBar.setProgress(progress);
                if (currentTimeView == null)
                {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying())
            {
                long delay = 1000L;
                seekBar.postDelayed(progressRunner, delay);
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", album "A", no artist, year
     * "1999", local file gives "Song (A, 1999)" inside the listening_to string. A remote item gets
     * a space and its URI added. With no title the URI is used alone without details, and with
     * neither the inner text is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String listeningTo;
        listeningTo = (audioItem != null ? audioItem.title : null);
        if (listeningTo == null || (listeningTo.length() == 0))
        {
            listeningTo = (audioItem != null ? audioItem.uri : null);
            if (listeningTo == null || (listeningTo.length() == 0))
            {
                listeningTo = "";
            }
        }
        else
        {
            String theAlbum = audioItem.album;
            String theArtist = audioItem.artist;
            String theYear = audioItem.year;
            boolean haveAlbum = (theAlbum != null && (theAlbum.length() > 0));
            boolean haveArtist = (theArtist != null && (theArtist.length() > 0));
            boolean haveYear = (theYear != null && (theYear.length() > 0));
            if (haveAlbum || haveArtist || haveYear)
            {
                listeningTo += " (";
                if (haveAlbum)
                {
                    listeningTo += theAlbum;
                    if (haveArtist)
                    {
                        listeningTo += ", " + theArtist;
                    }
                    if (haveYear)
                    {
                        listeningTo += ", " + theYear;
                    }
                }
                else if (haveArtist)
                {
                    listeningTo += theArtist;
                    if (haveYear)
                    {
                        listeningTo += ", " + theYear;
                    }
                }
                else if (haveYear)
                {
                    listeningTo += theYear;
                }
                listeningTo += ")";
            }
            if (audioItem.isRemote())
            {
                String uri = audioItem.uri;
                if (listeningTo.length() > 0)
                {
                    listeningTo += " ";
                }
                listeningTo += uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * First step of setting a sound that needs external storage. It records the request code and
     * item, then either applies at once when WRITE_EXTERNAL_STORAGE is granted, or asks for it.
     * When it asks, onRequestPermissionsResult finishes the job with the same request code.
     */
    private void applyWithPermission(int requestCode, final int item)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = item;
        final int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            DialogInterface.OnClickListener okListener;
            DialogInterface.OnCancelListener cancelListener;
            // If the user denied before, a rationale dialog is shown first. Only its OK button
            // goes on to the system prompt, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio154695.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio154695.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // The negative button reaches this listener too, because
                            // showConfirmDialog passes okListener for both buttons, and it lands
                            // here.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // Request codes 1 to 3 match the context menu group ids. Any other code applies nothing
        // but still clears the pending request.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * maxAge is in milliseconds. 0 turns the manager's age check off, so any saved copy is used.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.LOAD", null, this,
                Audio154695_PlaylistManager.class);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", "Audio154695_playlist.json");
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from metadata task callbacks. It clears the task state at once, then on the main
     * thread closes the progress dialog, fills the trackInfo* fields and opens dialog 2, whose
     * contents onPrepareDialog(2) draws.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String metadataText;
                    // Null or the shared empty metadata object leaves only the item's title, and
                    // the status section stays empty.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String NL = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A stream title is put below the track title after a blank line. The
                        // status text is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle += NL + NL + metadata.getStreamTitle();
                        }
                        metadataText = getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadataText += NL
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + NL
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + NL
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + NL
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label tells whether the URI was the last one to fail a
                    // metadata fetch.
                    AnalyticsTracker.logSecondaryEvent(Audio154695.this.getActivityTypeForAnalytics(),
                            "Show Track Info", (hasNewHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when present, and stores its enum name
     * under "REPEAT_MODE", where getRepeatModeValue reads it back first. A non-empty announce text
     * is shown in the reused toast. Menu callers pass null, so they stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announce)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.retro.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (announce != null && announce.length() > 0)
        {
            if (announce != null && announce.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(announce);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the `which` argument. Back or a
     * touch outside goes to cancelListener, so every way out of the dialog reaches one of the two.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null URL or for the URL that last failed. Any other URL counts as worth
     * fetching.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Asks the user to allow this app to change system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult picks the flow up from there. Any
     * other way out drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int item)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = item;
        DialogInterface.OnCancelListener cancelListener;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
          {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                  switch (which)
                  {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.evretec.retro.ringtones"));
                          startActivityForResult(intent, 50);
                          break;

                      default:
                          pendingRequestCode = -1;
                          pendingRequestItem = -1;
                          break;
                  }
              }
          };

        cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * The text is stored even when the view is not found, so a later restore can still show it.
     */
    private void showStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Selects a track and tells the service to play it. The playlist index is set even when the
     * method returns early because the adapter has no item at that index or the service is not
     * bound. The play intent carries the index, and a bind is started if none is in place, so the
     * service reconnects afterwards.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        AudioItem newItem;
        newItem = (adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null);
        if (newItem == null || audioService == null)
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evretec.retro.ringtones.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null; // It will be stale after the service restarts it.

        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and a phone radio for the ringtone type only. Each failure shows a toast
     * naming the sound type. On success SetRingtoneService gets the item, the playlist folder and
     * the type, and it reports back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int whichItem, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(whichItem) ? playlist.getItem(whichItem) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
        else if (audioItem.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evretec.retro.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.evretec.retro.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evretec.retro.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Every caller in this class passes one
     * of those three, and any other value throws IllegalArgumentException.
     */
    private String typeName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Returns "soundboard_event", the lower-cased type name with a suffix.
     */
    private static String getEventKey()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the four track resource arrays. An empty
     * playlist with the same id, origin, modes and owner is left in the manager's static slot, and
     * the EXPAND intent names the arrays and the file to save to. The PLAYLIST_EXPANDED broadcast
     * later adopts the manager's result, and the refresh progress shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio154695_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // The same id string that onCreate gives a non-expandable playlist,
        // "Audio154695/playlist_0".
        builder.id = "Audio154695" + "/playlist_" + 0;
        builder.origin = Playlist.Origin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatModeValue();
        builder.ownerClassName = getClass().getName();
        Playlist lastPlaylist = builder.build();
        
        Audio154695_PlaylistManager.setLastPlaylist(lastPlaylist);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio154695_track_files);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio154695_track_titles);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio154695_track_descriptions);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio154695_track_types);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", "Audio154695_playlist.json");
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls back
     * to the saved row. Then it serves a pending autoplay or refresh, but only when the service is
     * stopped, or paused on a different playlist. Example: service paused on this same playlist
     * leaves playback alone, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList()
    {
        boolean isPlaying;
        if (recyclerView == null)
        {
            return;
        }
        else if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // With no service yet, the pending autoplay is left for onServiceConnected to perform.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With nothing pending, refreshPending is already false, so it returns early.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * The saved preference wins. Because loadRepeatMode falls back to OFF when the key is missing,
     * the playlist and service fallbacks are only reached if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatModeValue()
    {
        Playlist.RepeatMode repeatMode;

        repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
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
     * Returns SEQUENTIAL on every call, since the variable is set to it before the null test.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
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
     * Reads the stored enum name, or OFF when none is stored. Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.evretec.retro.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when nothing is saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs;
        int index = 0;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, RecyclerView.NO_POSITION
     * is stored as 0. onPause and the refresh action call it.
     */
    private void saveScrollPosition()
    {
        int index = 0;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whether the service is playing, paused
     * or stopped. Callers use it to decide between sending commands to the service and changing
     * the list locally.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Runtime write-settings permission exists from API 23. Before that the answer is always true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having service. Only PHONE_TYPE_NONE, a device without
     * a phone radio, returns false, which hides and refuses the ringtone action.
     */
    private boolean hasCellularService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, progressWhenReady tells onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction()
    {
        boolean waitForMenu;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            waitForMenu = false;
        }
        else
        {
            // The menu isn't ready yet; start the progress once it is created.
            waitForMenu = true;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Also clears progressWhenReady, so a later menu rebuild does not start the progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Leaves the current playlist in the manager's static slot before sending SAVE, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evretec.retro.ringtones.Audio154695.PlaylistManager.action.SAVE", null, this,
                Audio154695_PlaylistManager.class);
        intent.putExtra("com.evretec.retro.ringtones.PlaylistManager.extra.FILENAME", "Audio154695_playlist.json");
        Audio154695_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * If the service holds no playlist, the new one is simply set. If the old screen list matches
     * the service's list, only the resume position is carried over. If the service plays some
     * other list that is not the same as the new one, the method returns and the service keeps its
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            Playlist current = playlist;
            boolean samePlaylist;
            if (current == servicePlaylist)
            {
                samePlaylist = true;
            }
            else
            {
                // `instanceof` is false for null, so a screen without a playlist never counts as
                // the same as the service's.
                samePlaylist = current instanceof Playlist &&
                        EqualityHelper.equal(servicePlaylist.origin, current.origin) &&
                        EqualityHelper.equal(servicePlaylist.id, current.id) &&
                        EqualityHelper.equal(servicePlaylist.title, current.title) &&
                        EqualityHelper.equal(servicePlaylist.folder, current.folder) &&
                        EqualityHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                        EqualityHelper.equal(servicePlaylist.url, current.url) &&
                        EqualityHelper.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                        EqualityHelper.equal(servicePlaylist.state, current.state) &&
                        EqualityHelper.equal(servicePlaylist.items, current.items) &&
                        EqualityHelper.equal(servicePlaylist.ownerClassName, current.ownerClassName);
            }

            if (!samePlaylist)
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }

                // Keep the track the service is on selected in the new list.
                int curindex = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the item the service is
                // playing. Otherwise the new list is searched first by item equality, then by
                // case-insensitive URI. Example: service on "tones/a.MP3", new item "tones/a.mp3"
                // gives a match on the second pass.
                if (curindex == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(curindex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    curindex = -1;
                    if (serviceItem != null)
                    {
                        if (newPlaylist.items != null)
                        {
                            int count = newPlaylist.items.size();
                            for (int i = 0; i < count; ++i)
                            {
                                if (serviceItem.equals(newPlaylist.items.get(i)))
                                {
                                    curindex = i;
                                    break;
                                }
                            }
                        }
                        if (curindex == -1)
                        {
                            String uri = serviceItem.uri;
                            if (newPlaylist.items != null && uri != null)
                            {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; ++i)
                                {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        curindex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A search that found nothing leaves -1, which isValidIndex rejects, so the new
                // list keeps its own current index.
                if (newPlaylist.isValidIndex(curindex))
                {
                    newPlaylist.setCurrentIndex(curindex);
                }
            }
            // Lets the service go on from the same point in the track after the playlist object is
            // swapped.
            newPlaylist.resumePosition = audioService.getPlaybackPosition();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * Negative indexes from the adapter are ignored. Any other index plays that row and logs a
     * "Play" event.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrackAt(index);

        getEventKey();
        getActivityTitleForAnalytics();
        AnalyticsTracker.logEvent(getActivityTypeForAnalytics(),
                           "Play",
                           "Audio154695");
    }


    /**
     * Each entry uses the action code as its group id and the row index as its item id.
     * onContextItemSelected reads both back, so the codes here must match its switch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audioItem;
        audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed)
        {
            // The ringtone entry is offered only on devices with a phone radio, the same test
            // setAsRingtone applies.
            if (hasCellularService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio154695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Passes the "material" style key to the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If permission
     * is still missing, the pending action is dropped. Otherwise the flow goes on to the storage
     * permission step with the saved code and row. Other codes pass straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
            else if (pendingRequestCode != -1 && pendingRequestItem != -1)
            {
                applyWithPermission(pendingRequestCode, pendingRequestItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the repeat indicator. Play, pause and stop need a bound
     * service. Previous and next go to the service when it plays this list, and otherwise only
     * move the selection on screen.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        int id;

        if (v == null)
        {
            return;
        }

        id = v.getId();
        if (id == R.id.play)
        {
            // Before starting, the playlist is pushed to the service again, even when it is null.
            // Without a playlist the index sent is 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                else
                {
                    trackIndex = 0;
                }
                intent.putExtra("com.evretec.retro.ringtones.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evretec.retro.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
    
                getEventKey();
                getActivityTitleForAnalytics();
                AnalyticsTracker.logEvent(getActivityTypeForAnalytics(),
                                   "Play",
                                   "Audio154695");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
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
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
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
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            Playlist.ShuffleMode newMode;
            String message;
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in a
            // toast.
            Playlist.RepeatMode currentMode = getRepeatModeValue();
            String message;
            Playlist.RepeatMode newMode;
            switch (currentMode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, message);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, message);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, message);
                    break;
            }
        }
    }

    /**
     * The item id is the row index, and -1 is passed to the base class. Groups 1 to 3 set a sound
     * through the permission steps, 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets, 6 shows info and 19 deletes the
     * cached file. Unknown groups go to the base class, and handled groups return true even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Write-settings permission is checked before storage permission. Without it
                    // the flow goes through requestWriteSettings, the system screen and
                    // onActivityResult before it reaches applyWithPermission.
                    if (canWriteSettings())
                    {
                        applyWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String listeningTo = describeItem(audioItem);
                            // An empty share text falls back to the listening_to string built from
                            // this activity's title.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        final String uri = audioItem.uri;
                        // Only downloadable, non-live items are fetched. Other items make this
                        // group do nothing and still return true.
                        if (audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // separate. With flags 0, an earlier one with the same code and an
                            // equal intent would be reused, and its extras are not part of that
                            // comparison.
                            final int autoplayRequestCode = IdGenerator.nextId();
                            final String title = audioItem.title;
                            intent = new Intent("com.evretec.retro.ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.evretec.retro.ringtones.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evretec.retro.ringtones.extra.PLAYER_TYPE", 1);
                            if (playlist != null)
                            {
                                intent.putExtra("com.evretec.retro.ringtones.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.evretec.retro.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio154695_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.evretec.retro.ringtones.extra.TITLE", title);
                            }
                            String playlistFilename = "Audio154695_playlist.json";
                            // The play intent also carries a PendingIntent that loads this
                            // playlist's file, plus the playlist id and the manager's preferences
                            // name.
                            Intent loadIntent = Audio154695_PlaylistManager.createLoadIntent(this,
                                    playlistFilename);
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(),
                                            loadIntent,
                                            0);
                            intent.putExtra("com.evretec.retro.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this,
                                    autoplayRequestCode,
                                    intent,
                                    0);
                            if (autoplayIntent != null)
                            {
                                final boolean force = false;
                                // With the cache service bound the download starts directly.
                                // Otherwise the same URI and autoplay intent go to the service in
                                // a DOWNLOAD intent, which also starts the service if needed.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(uri, force, true, autoplayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.evretec.retro.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", uri);
                                    intent.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.logEvent(getActivityTypeForAnalytics(),
                                                   "Play",
                                                   "Audio154695");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.evretec.retro.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Cancel the download if it is still queued or running.
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // Only QUEUED or DOWNLOADING entries get a cancel request. Other states,
                        // an empty URI or an unloaded cache map do nothing. The request names the
                        // current cache file and carries the current time.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                intent = new Intent("com.evretec.retro.ringtones.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", uri);
                                intent.putExtra("com.evretec.retro.ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.evretec.retro.ringtones.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentKey);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);

                getEventKey();
                getActivityTitleForAnalytics();
                AnalyticsTracker.logEvent(getActivityTypeForAnalytics(),
                                   "Play",
                                   "Audio154695");
                break;

            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause, and stop below, act only when this row is the current track of the
                    // list the service is playing. For any other row these groups do nothing.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (playlistPlaying)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (playlistPlaying)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean listNeedsRefresh = false;
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    // For the playing track the service is reset before the cached size is zeroed.
                    // For any other row only the size is zeroed. Either way the list redraws when
                    // a change was made.
                    if (playlistPlaying)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        listNeedsRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        listNeedsRefresh = true;
                    }

                    if (listNeedsRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        gettingTrackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog. Showing it makes onPrepareDialog(3)
                        // start the fetch for gettingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.evretec.retro.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved fields, and gets a playlist. That happens in one of three
     * ways: the manager is already busy and will broadcast it, the manager is asked to load it, or
     * it is built here from resource arrays. Then the volume stream, the content ad and the
     * starting rotation are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingDialog = false;

        setToolbarTitle(R.string.Audio154695_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine this activity's index in the classes array.
        if (activityIndex == -1)
        {
            // Matches the full class name against the package name plus "." plus each entry.
            // Example: entry "Audio154695" in this package gives index i, and no match leaves -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore saved state.
        if (savedInstanceState != null)
        {
            // When a dialog is being restored, the playlist is loaded with maxAge 0 further down,
            // so any saved copy is accepted.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // If we're showing the track info this is resolved in onPrepareDialog().
            showingDialog = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                // Has to be resolved in onPrepareDialog().
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent. A value of 0 or more is played once the list and
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Get the playlist from storage.
        refreshPending = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no second request is sent.
        if (!Audio154695_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // If a dialog is being restored, maxAge 0 is used, so any saved playlist is used
                // whatever its age. Otherwise a saved copy up to a day old is reused.
                boolean giveUp = (showingTrackInfo || showingDialog);
                long maxAge = (giveUp ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            }
            else
            {
                // For a fixed list the four arrays are parallel, one entry per track: file, title,
                // description and type. The list is marked as already expanded.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Audio154695" + "/playlist_" + 0;
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDED;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio154695_track_files),
                          resources.getStringArray(R.array.Audio154695_track_titles),
                          resources.getStringArray(R.array.Audio154695_track_descriptions),
                          resources.getStringArray(R.array.Audio154695_track_types));
                builder.origin = Playlist.Origin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatModeValue();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                
                // Shows the list at once. A pending autoplay waits for onServiceConnected here,
                // because the service is not bound yet.
                refreshList();
            }
        }
        else
        {
            // A recreated activity keeps the flags restored from the bundle. Only a fresh start
            // asks Playlist.isExpandable again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio154695_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
        {
            rotationAtCreate = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs: 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo, and 3 is the indeterminate "getting track info" progress. Their contents
     * are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener;
                buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the fetch and drops the cached dialog, so
                        // the next request builds it afresh. When no task is running, the cancel
                        // changes nothing here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
     * The share item is removed unless showShareAction is set. The refresh item is kept only for
     * expandable playlists, and its reference is stored so showRefreshAction can start progress
     * that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem item;

        boolean result = true;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
    }

    /**
     * Playback stops when the activity is really going away, but not when it is only recreated for
     * a configuration change. The info task is cancelled and the service reference dropped.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !configChanging)
        {
            if (audioService.isPlaying())
            {
                Intent intent;
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items apply silently and fall through to the base class when there is no playlist.
     * The shuffle items are left unhandled. goto_current_track only shows a "no current track"
     * toast. Refresh saves the scroll row and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Intent intent = null;

        handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.share:
                String playingWhat;
                String message = "";

                // Prefer to share the current streaming item, if there is one.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    playingWhat = audioService.getNowPlayingText();
                    if (playingWhat != null && playingWhat.length() > 0 &&
                      !playingWhat.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, playingWhat);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                AnalyticsTracker.logEvent(getActivityTypeForAnalytics(),
                                   "Refresh",
                                   "Audio154695");
                AnalyticsTracker.logSecondaryEvent(getActivityTypeForAnalytics(),
                                   "Refresh",
                                   null);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stops playback when the screen goes to the background. A pause with the same rotation as at
     * creation counts as leaving, while a changed rotation counts as a rotation and playback goes
     * on. The scroll row is saved on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (audioService != null)
        {
            if (audioService.isPlaying())
            {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
                if (display != null)
                {
                    int rotation = display.getRotation();
                    if (rotationAtCreate == rotation)
                    {
                        Intent intent;
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();

        // During a configuration change onRetainCustomNonConfigurationInstance runs after onPause,
        // so resetting the flag here does not erase the value that onDestroy reads.
        configChanging = false;
    }

    /**
     * For dialog 2, each of the five sections shows its heading, divider and text only when its
     * string is non-empty. For dialog 3, the fetch starts that matches the item: stream metadata
     * for live items, asset metadata for packaged files, and remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // A dialog rebuilt before any info has arrived is left as inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView textView;
            View divider;
            
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. Until then the scroll view has no height to scroll within.
                        scrollView.post(new Runnable() {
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
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            // A dialog 3 restored without an item cannot fetch anything, so it is removed on the
            // next main-thread pass and an error is logged.
            if (gettingTrackInfoItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                AnalyticsTracker.logSecondaryEvent(getActivityTypeForAnalytics(), "Show Track Info",
                        "Error (AudioItem null)");
                return;
            }

            final AudioItem item;
            item = gettingTrackInfoItem;
            if (item.type.isLive())
            {
                // A stream whose last fetch failed is not asked again, and the dialog shows its
                // title without status.
                if (hasNewHtml(item.uri))
                {
                    StreamMetadataTaskCallback callback = new StreamMetadataTaskCallback()
                    {
                        @Override
                        public void onResult(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError()
                        {
                            // The URI is recorded before showing the title-only dialog, so the
                            // next request for it skips the fetch.
                            lastBad7Html = item.uri;
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    StreamMetadataTask task = new StreamMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
                else
                {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            }
            else
            {
                AudioTrackTaskCallback callback = new AudioTrackTaskCallback()
                {
                    @Override
                    public void onResult(TrackMetadata metadata)
                    {
                        showTrackInfo(item, metadata);
                    }

                    @Override
                    public void onError()
                    {
                        // A failed non-live fetch just closes the progress dialog, and no info
                        // dialog opens.
                        gettingTrackInfoItem = null;
                        trackInfoTask = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Asset URIs are relative to playlist.folder inside the APK assets; a dialog restored
                // before the playlist arrives (the manager still loading) looks in the assets' root.
                if (item.isAsset())
                {
                    AssetMetadataTask task;
                    task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String relativePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tones" and URI "a.mp3" open "tones/a.mp3". A null or
                        // empty folder opens "a.mp3".
                        relativePath = (folder != null && !"".equals(folder) ? folder + "/" + relativePath
                                : relativePath);
                        AssetFileDescriptor afd = getAssets().openFd(relativePath);
                        task.execute(new AssetFileDescriptor[] {afd});
                    }
                    catch (IOException e)
                    {
                        // A file that cannot be opened clears the fetch state and closes the
                        // progress dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
            }
        }
    }

    /**
     * Ticks the repeat submenu entry that matches the stored mode, with OFF as the default for
     * anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem;
        SubMenu submenu;
        Playlist.RepeatMode repeatMode;
        int id;
        MenuItem item;

        boolean result = true;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                repeatMode = getRepeatModeValue();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Second half of applyWithPermission. An empty result array, which happens when the prompt is
     * interrupted, or a denial applies nothing. The pending code and row are cleared on every
     * path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * For expandable lists, a last status of EXPANDED starts a new expansion and SAVED reloads the
     * file with a one-day age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status;
            status = Audio154695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this stop is part of a configuration change, before the instance is destroyed.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing. Otherwise no
     * offset is stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard audio service unless a bind is already connected or requested, and
     * binds the cache service if it is not connected. Each receiver is registered only when its
     * field is null, which pairs with onStop clearing the fields after it unregisters them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        Intent intent;
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            intent = new Intent("com.evretec.retro.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.retro.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.evretec.retro.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.retro.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.retro.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.retro.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.retro.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.evretec.retro.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.retro.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound, the receivers are
     * unregistered, cached views are dropped and the refresh progress is hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio154695_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache service, so its bind is undone even before it connects.
        unbindService(cacheServiceConnection);
        audioCacheBound = false;
        audioCacheService = null;
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A color of -1 is ignored, keeping the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    /**
     * Called when the user leaves by choice, for example with Home. Playback is stopped then
     * unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Don't call super.
        if (audioService != null)
        {
            if (!configChanging)
            {
                if (audioService.isPlaying())
                {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Acts only while the service plays this activity's playlist. A state change redraws the rows,
     * a position change moves the seek bar and time label, and an error message goes to the title
     * view. The now-playing and track-changed broadcasts are received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.evretec.retro.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String state;
                state = intent.getStringExtra("com.evretec.retro.ringtones.extra.STATE");
                int playerType;
                playerType = intent.getIntExtra("com.evretec.retro.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.retro.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition;
                    seekPosition = intent.getIntExtra("com.evretec.retro.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentDuration = TimeFormatter.format(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(currentDuration);
                    }
                }
            }
            else if ("com.evretec.retro.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.evretec.retro.ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evretec.retro.ringtones.broadcast.ERROR".equals(action))
            {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.evretec.retro.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatusText(errorMessage);
                }
            }

        }
    }

    /**
     * Applies the manager service's results to this screen. LOADED and EXPANDED adopt the
     * manager's last playlist while keeping the current repeat and shuffle modes. NOT_LOADED falls
     * back to expanding from resources. An ERROR with status ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String statusName;
            PlaylistStatus status;

            final String action = intent.getAction();
            if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying;

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or plays one matching the old list. In that case the service is given
                // the new list below as well.
                isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio154695_PlaylistManager.getLastPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The adopted list is written back through the manager, so the saved file
                    // reflects the modes just applied.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                } // list != null
            } // PLAYLIST_LOADED
            else if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist list;
                boolean isPlaying;

                isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                list = Audio154695_PlaylistManager.getLastPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                } // list != null
                hideRefreshAction();
            } // PLAYLIST_EXPANDED
            else if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusName = intent.getStringExtra("com.evretec.retro.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that matches no constant.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.evretec.retro.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("com.evretec.retro.ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles each playlist track's cache entry on a background thread. It drops the keep flag
     * where the file is gone, keeps or resets finished downloads, starts queued downloads on
     * Wi-Fi, and marks the playing track's state. doInBackground returns whether anything changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute(). The task reads and changes the activity's playlist
         * and services through it.
         */
        Audio154695 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Boolean needsRefresh = false;

            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return false;
            }

            String state;
            boolean mediaReady;
            boolean onWiFi;
            state = Environment.getExternalStorageState();
            // A read-only mount still counts, because the checks below only need to see whether
            // cached files exist.
            mediaReady = (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            onWiFi = ConnectivityChecker.isOnWifi();
            if (activity.audioService != null)
            {
                boolean isPlaying;
                String url;
                AudioItem playingItem;
                AudioItem loopItem;
                int size;
                int i;

                // Only when the service plays this list does a playing item exist to compare
                // against. Otherwise an empty item stands in, and no row matches.
                isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (isPlaying)
                {
                    playingItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    playingItem = AudioItem.empty();
                }
                size = activity.playlist.getCount();
                for (i = 0; i < size; ++i)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    loopItem = activity.playlist.getItem(i);
                    if (loopItem == null)
                    {
                        continue;
                    }
                    url = loopItem.uri;
                    // Is this the item being played? Compare by file name.
                    boolean isPlayingItem;
                    isPlayingItem = false;
                    if (playingItem != null)
                    {
                        if (loopItem.uri != null && playingItem.uri != null)
                        {
                            // Rows match the playing item by file name, ignoring case, so two URIs
                            // with different paths to the same file name count as the same track.
                            isPlayingItem = AudioItem.getFileName(loopItem.uri).equalsIgnoreCase(
                                    AudioItem.getFileName(playingItem.uri));
                        }
                    }

                    if (activity.audioCacheService.isTracked(url))
                    {
                        CacheItem item;
                        item = activity.audioCacheService.getItem(url);
                        // A kept entry loses its keep flag when storage is unavailable or its
                        // cached file is missing, and the list is flagged for redraw.
                        if (item.keep)
                        {
                            boolean fileExists = (activity.audioCacheService != null
                                    && item.fileName != null && item.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(url)).exists());
                            if (!(mediaReady && fileExists))
                            {
                                activity.audioCacheService.setKeep(url, false);
                                needsRefresh = true;
                            }
                        }
                        else
                        {
                            // A finished download that is not yet kept becomes kept when its file
                            // exists, and is reset to NONE otherwise. Both cases change the list.
                            if (item.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (mediaReady && activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(url)).exists())
                                {
                                    activity.audioCacheService.setKeep(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }

                        // Queued entries start downloading only on Wi-Fi and only for
                        // downloadable, non-live tracks. Otherwise they stay queued.
                        if (onWiFi && item.status == CacheItem.CacheState.QUEUED)
                        {
                            if (loopItem.isDownloadable() && !loopItem.type.isLive())
                            {
                                activity.audioCacheService.startDownload(loopItem.uri);
                            }
                        }
                        else if (item.status == CacheItem.CacheState.PLAYING ||
                                item.status == CacheItem.CacheState.STREAMING)
                        {
                            // A row still marked PLAYING or STREAMING that is not the service's
                            // current track is set to STOPPED.
                            if (!isPlaying || !isPlayingItem)
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }
                    }

                    CacheItem.CacheState newState;
                    // The row that is playing gets STREAMING or PLAYING, depending on the service.
                    // A paused service marks it PAUSED. A stopped service leaves it unchanged.
                    if (isPlaying && isPlayingItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                newState = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                            activity.audioCacheService.setStatus(url, newState);
                            needsRefresh = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            needsRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                int size = activity.playlist.getCount();
                for (int i = 0; i < size; ++i)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.audioCacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.keep)
                        {
                            boolean fileExists = (activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(url)).exists());
                            if (!(mediaReady && fileExists))
                            {
                                activity.audioCacheService.setKeep(url, false);
                                needsRefresh = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (mediaReady && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(url)).exists())
                            {
                                activity.audioCacheService.setKeep(url, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }

            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object output)
        {
            boolean needsRefresh;

            // doInBackground always returns a Boolean, so this cast holds.
            needsRefresh = (Boolean) output;

            if (isCancelled())
            {
                return;
            }

            // A single redraw covers all entries changed in the background pass.
            if (needsRefresh)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
