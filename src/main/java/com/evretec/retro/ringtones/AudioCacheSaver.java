package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and reports
 * SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = IdGenerator.nextId();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts this service with startForegroundService, which obliges it to
     * enter the foreground; it does so for each start, on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super on every start, because a service started with
        // startForegroundService must enter the foreground soon after, or the system stops the
        // app.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
        // Null when no map is registered under that name.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // Other threads may keep changing the map; the write uses a snapshot taken under
                // the map's lock.
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent =
                new Intent("com.evretec.retro.ringtones.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Puts service in the foreground with a silent notification in the cache service's
     * "audio_cache" channel. The notification goes when the service stops.
     */
    static void startForeground(Service service, int id) {
        // The channel id must name an existing channel for startForeground to accept the
        // notification.
        service.startForeground(id, new Notification.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build());
    }
}
