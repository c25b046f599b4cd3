/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the sound,
 * its asset folder and the sound type from the intent's extras, and passes them to setAsDefault.
 * It then turns the outcome into one of two local broadcasts. setAsDefault inserts the media store
 * row first, so that it has a content URI to write the sound's bytes into. It sets the system
 * default only after the copy has finished.
 */
package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the phone's ringtone, notification sound or alarm sound: copies it to shared
 * storage, registers it with the media store as that kind of sound and makes it the default of
 * that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.evretec.retro.ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result;
        try {
            setAsDefault(item, folder, type);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Every IOException or RuntimeException ends as ERROR and nothing is rethrown. This
            // includes a null item and a refused insert.
            result = "ERROR";
        }
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of a broadcast
        // has to be in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String fileName = AudioItem.getFileName(item.uri);
        // For "tone.wav", lastIndexOf gives 4 and the extension is "wav". A name with no dot gives
        // the whole name.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + fileName);
        }

        // With folder "sounds" and uri "tone.wav", the asset path is "sounds/tone.wav". A null or
        // empty folder leaves the uri unchanged. Non-asset items open the uri as a URL instead.
        String assetPath = (folder != null && !folder.isEmpty() ? folder + "/" : "") + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            FileUtils.copy(in, out);
        }
        // Reached only after the copy has closed both streams, so a failed read or write leaves
        // the previous default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
