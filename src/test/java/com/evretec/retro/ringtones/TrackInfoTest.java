/*
 * Checks the track-info dialog opened from context group 6 and the share menu item, against a
 * local HTTP server that serves a status page at /7.html and counts requests in hits. loadStreams
 * hands the screen a playlist of two streams, a remote file and a missing file. info asks for a
 * row's info and pumps, and shown reads the latest dialog's visible fields and presses OK, so the
 * next call starts with no dialog showing. A fresh Host is launched before each test, and the
 * server is stopped after it.
 */
package com.evretec.retro.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected status from the default page's numbers, 12 listeners, 9 unique, peak 30, max 100
     * and 128 kbps; the trailing "|" is the separator shown adds after each field.
     */
    private static final String STATUS = "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
            + "Max listeners: 100\nBitrate: 128 kbps|";
    private Host host;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while the test thread changes it; text after the
     * sixth comma is the now-playing text, commas included.
     */
    private volatile String page = "<html><body>12,1,30,100,9,128,Artist, Song</body></html>";
    /**
     * Read after info calls to tell whether the status page was fetched again.
     */
    private volatile int hits;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; each successful or failed stream lookup is expected to hit it
        // once.
        server.createContext("/7.html", exchange -> {
            hits++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host();
        host.launch();
    }

    @After
    public void close() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands the screen a playlist of two live streams, a remote file and a sound not in the APK. */
    private Playlist loadStreams() throws Exception {
        String[] titles = {"Radio", "Talk", "Remote Tone", "Lost"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("streams", "Streams");
        // The stream URLs point at the local server, so their status page comes from the handler
        // above.
        builder.setTracks(new String[] {url("/live"), url("/talk"), url("/tone.mp3"), "missing.wav"}, titles,
                new String[] {"About Radio", "About Talk", "About Tone", "About Lost"},
                new String[] {"stream", "stream", "file", "file"});
        Playlist list = builder.build();
        host.handPlaylist(list);
        return list;
    }

    /** Asks for a row's track info, as context group 6 does. */
    private String info(int row) throws Exception {
        host.selectContextItem(6, row);
        host.pump();
        return shown();
    }

    /** The shown info dialog's visible title, stream status and description (then OK is pressed),
     * "progress" while the progress dialog shows, or null when no dialog shows. */
    private static String shown() {
        // Robolectric keeps the latest dialog even after it is dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        } else if (dialog instanceof ProgressDialog) {
            return "progress";
        }
        StringBuilder text = new StringBuilder();
        // The array order fixes the text order: title, artist, stream status, description; hidden
        // views are skipped, so a file gives only title and description.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('|');
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text.toString();
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        loadStreams();
        // The title view holds "Radio", two line breaks and the page's now-playing text; STATUS is
        // the stream status field.
        assertEquals("Radio\n\nArtist, Song|" + STATUS + "About Radio|", info(0));
    }

    @Test
    public void failedStatusPageIsRememberedForThatStreamOnly() throws Exception {
        loadStreams();
        // A page without the comma list counts as a failed lookup.
        page = "<html><body>offline</body></html>";
        assertEquals("Radio|About Radio|", info(0));
        page = "12,1,30,100,9,128,Artist, Song";
        // After recreating and loading again, Radio's failure is reused and hits stays 1, while
        // Talk, never looked up, fetches the good page.
        host.controller.recreate();
        loadStreams();
        assertEquals("Radio|About Radio|", info(0));
        assertEquals(1, hits);
        assertEquals("Talk\n\nArtist, Song|" + STATUS + "About Talk|", info(1));
        assertEquals(2, hits);
    }

    @Test
    public void bundledAndRemoteSoundsShowTheirInfo() throws Exception {
        // Row 1 of the bundled list has its info without any playlist being loaded.
        assertEquals("Arcade Coin|A rising two-note coin sound.|", info(1));
        loadStreams();
        assertEquals("Remote Tone|About Tone|", info(2));
    }

    @Test
    public void soundThatCannotBeOpenedShowsNothing() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("pager_beep.wav");
        // Makes the metadata read of the bundled pager beep fail, keyed on a data source built
        // from the asset's descriptor and start offset.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), 0), new RuntimeException());
        afd.close();
        // Row 4 is that asset, so no dialog shows; then the missing file and, once its failure is
        // registered, the remote tone show nothing too.
        assertNull(info(4));
        loadStreams();
        assertNull(info(3));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/tone.mp3")), new RuntimeException());
        assertNull(info(2));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        loadStreams();
        host.selectContextItem(6, 0);
        // Cancelling the progress dialog before pumping must stop the lookup, so the page is never
        // fetched.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertNull(shown());
        assertEquals(0, hits);
    }

    @Test
    public void infoSurvivesARestart() throws Exception {
        // The activity is recreated before the request is pumped, and the dialog still appears
        // afterwards.
        host.selectContextItem(6, 0);
        host.controller.recreate();
        host.pump();
        assertEquals("Old Phone Ring|Two bursts of a classic bell phone.|", shown());
        // Here the dialog is already showing when the activity is recreated, and it comes back.
        host.selectContextItem(6, 2);
        host.pump();
        host.controller.recreate();
        host.pump();
        assertEquals("8-Bit Alarm|A square-wave alarm that climbs and falls.|", shown());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // With nothing played, the share text uses "Retro Ringtones".
        assertEquals("Listening to Retro Ringtones", share());
        host.row(0).performClick();
        host.pump();
        assertEquals("Listening to Old Phone Ring", share());
        AudioItem tone = loadStreams().items.get(2);
        tone.artist = "Tester";
        host.row(2).performClick();
        host.pump();
        // A remote file adds its URL; the item's artist appears only once time has passed beyond
        // Host.REMOTE_DURATION_MS.
        assertEquals("Listening to Remote Tone " + url("/tone.mp3"), share());
        host.advance(Host.REMOTE_DURATION_MS + 500);
        assertEquals("Listening to Remote Tone (Tester) " + url("/tone.mp3"), share());
        tone.album = "LP";
        tone.year = "1999";
        // With album and year set, the parentheses list album, artist, year in that order; with no
        // title only the URL is left.
        assertEquals("Listening to Remote Tone (LP, Tester, 1999) " + url("/tone.mp3"), share());
        tone.title = null;
        assertEquals("Listening to " + url("/tone.mp3"), share());
    }

    private String share() {
        // Calls onOptionsItemSelected directly with a RoboMenuItem instead of going through the
        // options menu.
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
