/*
 * Runs as an Android service that owns the audio cache map now in use, sends downloads to
 * FileDownloader and map loads and saves to AudioCacheLoader and AudioCacheSaver, and repeats
 * their local broadcasts as its own AudioCache broadcasts. Maps are shared through a static
 * registry keyed by map filename, so a save intent carries only a name and the merge handler picks
 * maps out of that registry. Each dispatched download raises a foreground counter that the
 * completion handlers lower; at zero the current map is saved if it changed and foreground ends.
 * onCreate must run before any handler or broadcast helper, because it sets up the broadcast
 * manager, the notification channel and the receivers.
 */
package com.evretec.retro.ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistTask {
    public AudioCacheService() {
        super();
    }
    /**
     * Every AudioCacheMap this class creates gets this value as its first constructor argument;
     * getDefaultCacheSize exposes it to the rest of the package.
     */
    static private final int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Filename of the map file that cacheMap belongs to, empty until setCurrent runs. It decides
     * whether a downloader event is "current", is the default name for SAVE_CACHE and LOAD_CACHE,
     * and tags every download as AUDIO_CACHE_FILENAME.
     */
    String currentKey = "";
    /**
     * Static, so entries outlive any one service instance. It stays null until the first putCache
     * with a non-empty name, which is why getCache checks it before reading.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Assigned in onCreate; every broadcast helper and the status callback use it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * One call is made per dispatched download, and each call raises foregroundCount by one.
     * Reusing a single notification id means concurrent downloads share one notification rather
     * than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        final int id = R.id.audio_download_notification;
        ++foregroundCount;
        startForeground(id, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so putCache(name, null) is
     * how a registration is dropped; a non-null map replaces whatever was stored under that name.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences; the
     * stored key is "notfound_" plus the filename, so "a.cache" is looked up as
     * "notfound_a.cache". An empty name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings;
            settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Given to every map this service creates or adopts, so a map's own delete results become a
     * DELETED broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentKey. setCurrent and merge-loads replace it, and onDestroy sets it to
     * null, which is why the public accessors check for null. It starts with only the delete
     * callback; onCreate attaches statusCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    private FileDownloaderReceiver downloaderReceiver;

    private PlaylistTask.StatusCallback listener;
    /**
     * Attached to each map that becomes current. Every state change stamps lastChangeTime, which
     * is what makes isChangedSinceSave true and lets the next saveCurrent write, then sends
     * STATUS_CHANGE with the state's enum name and the item key, then passes the event on to
     * listener if one is set.
     */
    private PlaylistTask.StatusCallback statusCallback =
            new PlaylistTask.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.evretec.retro.ringtones.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Name of the save in flight, or empty when none. startSaving skips a request for the same
     * name while it is set, and the saver receiver accepts outcomes only for this name.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadFile skips a repeat of this name, and the loader
     * receiver clears it when the load ends.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys dispatched by downloadFile or reported by a DOWNLOADING event that have not finished.
     * Each removal turns it back to null once it is empty, so "nothing pending" is always null and
     * isDownloading tests for null first.
     */
    private Set<String> downloading;

    /**
     * A load to start once the current save ends; the saver receiver runs it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String pendingLoad = "";

    /**
     * Foreground starts not yet released. Each release lowers it and clamps it at zero; reaching
     * zero saves the current map if it changed and removes the notification.
     */
    private int foregroundCount;
    /**
     * Wall-clock milliseconds. lastSaveTime moves only when a save is confirmed, and then to that
     * save's saveStartTime rather than to the time of confirmation.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Registers the map under the filename before starting AudioCacheSaver as a foreground
     * service, because the intent carries only the name. While a save of "a" is in flight a second
     * startSaving("a") is dropped, but startSaving("b") starts and takes over savingFilename, so a
     * later SAVED for "a" no longer matches and is ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, map);
                    intent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Taken before the saver starts, so any change stamped after this moment stays
                    // newer than the lastSaveTime this save will set.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * apply() writes asynchronously. Nothing in this class clears the flag once it is set, so
     * isNotFound keeps reporting the name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves only when something changed after the last confirmed save. When the saver reports
     * SAVED, lastSaveTime takes the time that save started, so changes made while it ran still
     * count as unsaved.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentKey, cacheMap);
        }
    }

    /**
     * Times come from the wall clock. A change in the same millisecond as the start of a confirmed
     * save counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground start and for every progress update. Values set on
     * it persist between builds, which is why downloadFile sets the content text to "" before
     * building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // "audio_cache" is the channel that onCreate creates on Android O and later.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a key added by downloadFile and again by its DOWNLOADING
     * event is held once, while foregroundCount was raised only by the dispatch.
     */
    private void addDownloading(String key) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(key);
    }

    /**
     * Handles the five FileDownloader events. Each carries the map filename that was current when
     * the download was dispatched; an event counts as current when that name equals currentKey,
     * and an event for another map file is applied here only if the key is also tracked in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String serviceFile =
                    intent.getStringExtra("com.evretec.retro.ringtones.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent =
                    (serviceFile != null && serviceFile.equals(currentKey));

            if ("com.evretec.retro.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!isCurrent) {
                        // Setting from to null drops the event for an untracked key of another map
                        // file; the check below then skips all handling.
                        if (!cacheMap.isTracked(from)) {
                            from = null;
                        }
                    }
                    String to = null;
                    if (from != null) {
                        to = intent.getStringExtra("com.evretec.retro.ringtones.extra.TO_PATH");
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            // DOWNLOADED marks the item as kept before setting its state, so the state callback
            // already sees the kept flag. The part after the tracked block runs for every event
            // from another map file, tracked or not.
            if ("com.evretec.retro.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.evretec.retro.ringtones.extra.TO_PATH");
                        cacheMap.setKeep(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay =
                                intent.getBooleanExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent means there is nothing to start,
                                    // so the exception is dropped and the download is still
                                    // recorded as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing else to do
                                }
                            }
                        }
                        // Computed before the key leaves the downloading set, since isDownloading
                        // would return false once it is removed.
                        boolean release = isCurrent || isDownloading(from);
                        if (downloading != null) {
                            downloading.remove(from);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Example: two downloads dispatched give foregroundCount 2; the first
                        // DOWNLOADED lowers it to 1 and nothing else happens; the second lowers it
                        // to 0, which saves the map if changed and then removes the notification.
                        if (release) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A finished download that belongs to another map file is handed to
                    // AudioCacheUpdater, so that file's record is updated by name even though its
                    // map is not the one held here.
                    if (!isCurrent) {
                        final String filename = intent.getStringExtra("com.evretec.retro.ringtones.extra.TO_PATH");
                        if (serviceFile != null && !serviceFile.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            filename != null && !filename.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.evretec.retro.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader event first, including any
                                // autoplay values, so the three puts below override the shared
                                // keys with the map filename, the item key and the saved path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.evretec.retro.ringtones.extra.AUDIO_CACHE_FILENAME", serviceFile);
                            updateIntent.putExtra("com.evretec.retro.ringtones.extra.KEY", from);
                            updateIntent.putExtra("com.evretec.retro.ringtones.extra.PATH", filename);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the item's state and the downloading set are
            // left as they are.
            if ("com.evretec.retro.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!isCurrent) {
                        if (!cacheMap.isTracked(key)) key = null;
                    }
                    if (key != null) {
                        // Both counts default to 0 when absent and are cast to int for
                        // setProgress.
                        long downloadedCount =
                                intent.getLongExtra(
                                        "com.evretec.retro.ringtones.extra.PROGRESS_BYTES", 0L);
                        long totalBytes
                                = intent.getLongExtra(
                                        "com.evretec.retro.ringtones.extra.TOTAL_BYTES", 0L);
                        String filename
                                = intent.getStringExtra("com.evretec.retro.ringtones.extra.TO_PATH");
                        // The title is the last path segment: "/x/tones/ring.mp3" becomes
                        // "ring.mp3". A backslash is tried only when no slash exists, and a path
                        // with neither is used whole.
                        String title = "";
                        if (filename != null) {
                            title = filename;
                            int separator = title.lastIndexOf('/');
                            if (separator < 0) {
                                separator = title.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                title = title.substring(separator + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                    .setContentText(title)
                                    .setProgress((int) totalBytes, (int) downloadedCount, false)
                                    .build();
                        // Uses the same id as the foreground notification, so the shown
                        // notification is updated in place rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item is marked CANCELLED for any accepted key, but foreground is released only
            // for the current map file or a key this service still has pending.
            if ("com.evretec.retro.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!isCurrent) {
                        if (!cacheMap.isTracked(from)) from = null;
                    }
                    if (from != null) {
                        cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isDownloading(from)) {
                            if (downloading != null) {
                                downloading.remove(from);
                                if (downloading.isEmpty()) {
                                    downloading = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A message from the downloader is passed on with the item key; without one, the
            // generic error is sent with an empty FILE, so receivers cannot tell which item
            // failed.
            if ("com.evretec.retro.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!isCurrent) {
                        if (!cacheMap.isTracked(from)) {
                            from = null;
                        }
                    }
                    if (from != null) {
                        cacheMap.setState(from, CacheItem.CacheState.ERROR);
                        String message =
                                intent.getStringExtra("com.evretec.retro.ringtones.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // Release follows the same rule as CANCELLED: current map file or a key
                        // still pending.
                        if (isCurrent || isDownloading(from)) {
                            if (downloading != null) {
                                downloading.remove(from);
                                if (downloading.isEmpty()) {
                                    downloading = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Handles AudioCacheSaver outcomes, each accepted only for the name in savingFilename. Only
     * SAVED advances lastSaveTime; after CANCELLED or ERROR the map still counts as changed, so
     * the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: save starts at 1000, a change at 1500, SAVED at 2000; lastSaveTime
                    // becomes 1000, and 1500 > 1000 keeps the map marked changed.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A deferred load starts here once the save ends, whatever the outcome, and is
                    // cleared afterwards.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader outcomes in two modes chosen by MERGE_AND_DELETE. In merge mode the
     * map loaded under another name takes over as cacheMap after receiving the current one, is
     * registered under currentKey, and its source file is deleted, marked not found and dropped
     * from the registry. In plain mode only a load of currentKey becomes current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current key into itself is skipped, and so is a name with
                        // no registered map; neither case sends LOADED.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                // The adopted map is rewired first so its deletes and state
                                // changes reach this service before it becomes cacheMap.
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusCallback = statusCallback;
                                // The loaded map is the one kept; the current map is passed to its
                                // mergeFrom and then replaced as cacheMap.
                                if (newCache != cacheMap) {
                                    if (cacheMap != null) {
                                        newCache.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = newCache;
                                // Registering under currentKey makes the next save of the current
                                // name write the merged map; with an empty currentKey putCache
                                // does nothing.
                                putCache(currentKey, cacheMap);
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask
                                            = new FileDeleteTask(
                                                    new FileDeleteTask.ResultCallback() {
                                                        @Override
                                                        public void onResult(boolean success) {
                                                        }
                                                    });
                                    // Deletion runs in the background and its result is not used;
                                    // the name is marked not found and unregistered right away
                                    // regardless.
                                    fileDeleteTask.execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveCurrent writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED event is acted on only for the current key; loads of
                        // other files arrive in the registry without becoming current. Either way
                        // the load is over.
                        if (filename.equals(currentKey)) {
                            // If the registry has no map under this name, setCurrent creates an
                            // empty one; its loadFile call is then skipped while loadingFilename
                            // still holds this name, which is cleared only below.
                            setCurrent(filename, true);
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename
                        = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from the AudioCacheUpdater started for downloads that finished under another
     * map file. When such a key was not tracked here, the DOWNLOADED handler skipped its release,
     * so the key is still pending and its foreground share is released here; a tracked key was
     * already released and only gets the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.retro.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.evretec.retro.ringtones.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases a key still pending; no broadcast is
                // sent.
                final String key = intent.getStringExtra("com.evretec.retro.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.retro.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which also registers the map under that name in
     * the registry; a null or empty name does nothing.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * These setters do nothing when cacheMap is null, as after onDestroy.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) cacheMap.setSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setSizeAndState(key, size, status);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(key, status);
    }

    /**
     * The broadcast helpers all send local broadcasts in the default category, so only receivers
     * in this app process get them.
     */
    void broadcastDownloading(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String from, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an empty FILE, so the error is not tied to any item.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by downloadFile when a cached file already exists, in place of any download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.retro.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * When the name is not registered, the old map is dropped without merging, a fresh empty map
     * is registered under the name and a load of it is requested; the merge flag matters only when
     * the name is already registered. In both branches currentKey changes last.
     */
    final void setCurrent(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // An adopted map may still carry another owner's callbacks, so they are replaced
            // before it becomes current.
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (merge && cacheMap != null && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentKey = filename;
    }

    final boolean isDownloading(String key) {
        return downloading != null && key != null && downloading.contains(key);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * dispatched; false when there is no map, the key is empty, or the device is offline. Example:
     * cached key, file present, overwrite false gives state READY and ALREADY_IN_CACHE with no
     * network call; cached but file missing falls through to a fresh download.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(key)) return true;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getCachePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isOnline()) {
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // The cache directory is created first so the downloader has somewhere to write.
                File dirFile = new File(cacheMap.getDirectory());
                dirFile.mkdirs();
                // A new path is chosen and stored in the item before the intent is built, so
                // TO_PATH reads back the path just stored.
                String path = cacheMap.getNewPath(key);
                cacheMap.setPath(key, path);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.evretec.retro.ringtones.extra.FROM_URI", key);
                service.putExtra("com.evretec.retro.ringtones.extra.TO_PATH", cacheMap.getCachePath(key));
                service.putExtra("com.evretec.retro.ringtones.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentKey to decide whether an event is current.
                service.putExtra("com.evretec.retro.ringtones.extra.AUDIO_CACHE_FILENAME", currentKey);
                service.putExtra("com.evretec.retro.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    service.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                service.putExtra("com.evretec.retro.ringtones.extra.OVERWRITE", false);

                // Ignore html results.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.evretec.retro.ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Foreground is entered only for a download that is dispatched, so that each one
                // is released by its DOWNLOADED, CANCELLED or ERROR.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(service);
                addDownloading(key);
                return true;
            }
        }
        return false;
    }

    public final boolean startDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Needs a map, a non-empty key and a connection, and returns false otherwise. A cached key
     * returns true even when its path is empty and nothing is done; a missing file is just marked
     * not kept and READY, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isOnline()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getCachePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs when the background delete ends; only success clears
                                    // the kept flag and sets READY, and failure leaves the item as
                                    // it was.
                                    if (success) {
                                        cacheMap.setKeep(key, false);
                                        cacheMap.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cacheMap.setKeep(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                } // isCached
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map exists; the other accessors fall back to false
     * or "".
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final void setKeep(String key, boolean keep) {
        if (cacheMap != null)
            cacheMap.setKeep(key, keep);
    }

    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getCachePath(key);
        return "";
    }

    public final String getCurrentPath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }


    /**
     * Returning true asks Android to call onRebind, rather than onBind again, when a client binds
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * On Android O and later the "audio_cache" channel must exist before any notification uses it;
     * it is created with low importance, hidden on the lock screen, and with no badge, lights or
     * vibration. The map is replaced when it is null or the shared EMPTY instance, then the status
     * callback is attached, and the four receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver field is checked before registering, so a receiver already held is not
        // registered a second time.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evretec.retro.ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.retro.ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.retro.ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.retro.ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.retro.ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names with registration means no save or load is treated
                // as pending at the start.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first so no late event touches the map being torn down. The save runs before
     * cacheMap is cleared, since startSaving needs the map, and the callbacks are then removed
     * because the map may stay reachable through the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to currentKey
     * when FILENAME is absent. Example: no FILENAME, currentKey "main.cache", ONLY_IF_CHANGED
     * true, lastChangeTime 500, lastSaveTime 400 saves "main.cache". START_NOT_STICKY keeps the
     * system from recreating the service for these commands after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evretec.retro.ringtones.AudioCache.action.START")) {

        } else if (action.equals("com.evretec.retro.ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentKey != null && currentKey.length() > 0)) {
                filename = currentKey;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.evretec.retro.ringtones.extra.ONLY_IF_CHANGED", false);
            boolean changed =
                    onlyIfChanged ? isChangedSinceSave() : true;
            if (changed) {
                saveFile(filename);
            }
        } else if (action.equals("com.evretec.retro.ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentKey != null && currentKey.length() > 0)) {
                filename = currentKey;
            }
            loadFile(filename);
        } else if (action.equals("com.evretec.retro.ringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evretec.retro.ringtones.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.evretec.retro.ringtones.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                intent.getParcelableExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT");
            downloadFile(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evretec.retro.ringtones.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.evretec.retro.ringtones.extra.FROM_URI");
            deleteCachedFile(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * A repeat of the name already loading is skipped. The loader is started as a plain service
     * and reports back through AudioCacheLoaderReceiver, which clears loadingFilename when the
     * load ends.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
