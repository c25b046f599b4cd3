package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers that map under the file name
 * and reports LOADED, FILE_NOT_FOUND or ERROR. The registered map is always a new object, so it
 * replaces any placeholder the cache service registered before the load.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.retro.ringtones.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // The map is registered only after a complete read, so a failed load leaves any map
            // already registered in place.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which FileNotFoundException is a subclass; otherwise a
            // missing file would report ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action ends in the result, for example "...AudioCacheLoader.broadcast.LOADED";
        // receivers filter on the whole string.
        Intent broadcastIntent =
                new Intent("com.evretec.retro.ringtones.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only handed back to the receiver; the loader itself does not act on
        // it.
        broadcastIntent.putExtra("com.evretec.retro.ringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
