package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED, its only action: records a finished download in a cache file other
 * than the current one. KEY is marked as kept and DOWNLOADED at PATH in the map of
 * AUDIO_CACHE_FILENAME, which is then saved. Reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = IdGenerator.nextId();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like the saver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification builder as the saver, with this service's own id.
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename =
                intent.getStringExtra("com.evretec.retro.ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.retro.ringtones.extra.KEY");
        String path = intent.getStringExtra("com.evretec.retro.ringtones.extra.PATH");
        String result;
        try {
            // The registered map is used when there is one, so no change made in memory is lost;
            // otherwise the file is read, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // Only a missing file starts an empty map; a file that cannot be parsed aborts
                    // with ERROR and is not overwritten.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and keep are set before the state, so a listener told of DOWNLOADED finds the
            // entry already naming its file and kept.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, including entries that were loaded but not changed here.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The autoplay flag and intent are passed through unchanged for the receiver, whatever the
        // result.
        PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT");
        Intent broadcastIntent =
                new Intent("com.evretec.retro.ringtones.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.KEY", key);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.PATH", path);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY",
                intent.getBooleanExtra("com.evretec.retro.ringtones.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
