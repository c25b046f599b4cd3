package com.evretec.retro.ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTCAST status page (/7.html) of a live stream's server. Its body is one line:
 * current listeners, server status, peak listeners, max listeners, unique listeners, bitrate,
 * song title. The title may itself contain commas. Any failure gives null.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    // A SHOUTCAST server sends the audio stream instead of the page to clients that are not
    // browsers, hence the browser User-Agent and the size limit.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Applied to both connect and read, so a stalled server ends the lookup after at most about 5
     * s per phase.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * Non-greedy with DOTALL: this takes the first body, across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public StreamMetadataTask(StreamMetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // A scheme other than http(s) throws ClassCastException here, caught below.
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 ends in null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including early returns and exceptions.
                connection.disconnect();
            }
        }
    }

    /** Parses a 7.html page. Returns null unless it holds six numbers and a title. */
    private static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // Without a body element, the whole text has its tags removed.
        String line = TAG.matcher(body.find() ? body.group(1) : html).replaceAll("");
        // A limit of 7 leaves any commas in the title. "5,1,10,100,4,128,A, B" gives the title "A,
        // B".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            // The fields are assigned in page order: listeners, status, peak, max, unique,
            // bitrate.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // An empty seventh field gives the title "".
            metadata.setStreamTitle(fields[6].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads the page as UTF-8. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check follows each write, so exactly MAX_BYTES bytes pass. An audio stream
            // sent in place of the page fails here.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (out.size() > MAX_BYTES) {
                    throw new IOException("Too long for a status page");
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
