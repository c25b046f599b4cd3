package com.evretec.retro.ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A partial or refused file is deleted.
 *
 * CANCEL is taken in onStartCommand on the main thread, so it does not wait behind the running
 * download: it records the cancel's TIMESTAMP for FROM_URI, and every request for that URI
 * whose own TIMESTAMP is not newer is cancelled, the running one between two buffer reads and
 * a queued one when its turn comes.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.evretec.retro.ringtones.extra.";
    private static final String BROADCAST = "com.evretec.retro.ringtones.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.evretec.retro.ringtones.FileDownloader.action.CANCEL";
    /**
     * 64 KiB between PROGRESS broadcasts; with the 8192-byte buffer, that is at least 8 reads per
     * report.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The latest cancel time of each URI. The main thread writes it, the worker thread reads it.
     */
    private final Map<String, Long> cancelTimes =
            Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without TIMESTAMP counts as sent now, so it covers every request made
            // before it.
            long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            Long earlier = cancelTimes.get(uri);
            // Only the latest cancel time is kept, so an older cancel that arrives late does not
            // shrink what a newer one covers.
            if (earlier == null || earlier < time) {
                cancelTimes.put(uri, time);
            }
        }
        // The cancel is queued as well, where it does nothing; the service then stops only once
        // every request before it has been dealt with.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // A request cancelled before its turn gets CANCELLED without DOWNLOADING, and nothing at
        // TO_PATH is touched.
        if (isCancelled(from, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (type != null) {
                // Keeps only the media type, in lower case: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". Entries in UNACCEPTABLE_MIME_TYPES must be written that way to
                // match.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            }
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The status is checked before the type, so a 404 is reported as "HTTP 404" whatever
            // its type, and no body is read.
            if (code >= 400) {
                error = "HTTP " + code;
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                cancelled = !copy(connection, file, intent, from, timestamp);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                // Runs on success, error and cancel alike, so the connection is released before
                // any broadcast goes out.
                connection.disconnect();
            }
        }

        if (cancelled || error != null) {
            // The stream was closed by copy's try-with-resources. This also deletes any file
            // already at TO_PATH, even when this request wrote nothing to it.
            file.delete();
        }
        if (cancelled) {
            send(reply(intent, "CANCELLED"));
        } else if (error != null) {
            Intent broadcastIntent = reply(intent, "ERROR");
            broadcastIntent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            send(broadcastIntent);
        } else {
            send(reply(intent, "DOWNLOADED"));
        }
    }

    /**
     * Copies the response body to file, reporting PROGRESS after each PROGRESS_STEP bytes or so.
     * Returns false when the request was cancelled between two reads.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request, String from,
            long timestamp) throws IOException {
        // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        long done = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read but before the write, so the chunk read when the cancel
                // is seen is never written.
                if (isCancelled(from, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                // With full 8192-byte reads, reports come at 65536, 131072 and so on. A short read
                // can push a report past the step, and a last stretch under the step is never
                // reported.
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    Intent broadcastIntent = reply(request, "PROGRESS");
                    broadcastIntent.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    broadcastIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(broadcastIntent);
                }
            }
        }
        return true;
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Inclusive: a cancel carrying the same timestamp as the request cancels it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * A broadcast of event that echoes the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent reply(Intent request, String event) {
        // Echoed as is; null when the request carried none.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        Intent broadcastIntent = new Intent(BROADCAST + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcastIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcastIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcastIntent.putExtra(EXTRA + "AUTOPLAY",
                request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return broadcastIntent;
    }

    private void send(Intent broadcastIntent) {
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
