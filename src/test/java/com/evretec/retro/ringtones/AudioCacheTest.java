/*
 * Drives AudioCacheService through the real screen against a local HTTP server. Of the four names,
 * one stalls until the gate opens, one is served as HTML and one answers 404. Host launches the
 * activity, binds the services and hands started services their intents, and each test picks
 * context menu items by group and row. The fields gate, hits and heard are shared between the
 * server threads, the receiver and the assertions. open must run before any other helper that uses
 * cache. Cache files are plain files in the app's files directory, so tests seed them before open
 * and read them back afterwards.
 */
package com.evretec.retro.ringtones;

import static com.evretec.retro.ringtones.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names.
     */
    private static final String X = "com.evretec.retro.ringtones.";
    /**
     * Playlist rows follow this order. Row 0 stalls, row 2 comes back as text/html and row 3 gets
     * a 404.
     */
    private static final String[] NAMES = {"slow.wav", "tone.wav", "page.wav", "gone.wav"};
    /**
     * Length sent in the headers. The body goes out as 70,000 bytes and then the remaining 30,000,
     * so a held download sits at 70,000 of 100,000.
     */
    private static final int SIZE = 100_000;
    /**
     * Holds the stalled sound after its first 70,000 bytes until a test opens it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts every request that reaches the server, including the 404.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Last segment of each cache broadcast action, in the order received.
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so that an exchange waiting on the gate does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        host = new Host();
        // Drops any in-memory map for other.dat left by an earlier test in this JVM. Host's
        // constructor clears the other two files' maps.
        AudioCacheService.putCache("other.dat", null);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a stalled handler finish instead of waiting out its 10
        // seconds.
        gate.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        hits.incrementAndGet();
        // The request path without its leading slash, for example "tone.wav".
        String name = exchange.getRequestURI().getPath().substring(1);
        if (name.equals(NAMES[3])) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.equals(NAMES[2]) ? "text/html; charset=utf-8" : "audio/wav");
        exchange.sendResponseHeaders(200, SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[70_000]);
            out.flush();
            if (name.equals(NAMES[0])) {
                // If the gate stays shut, await returns after 10 seconds and the rest is written
                // anyway.
                gate.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[SIZE - 70_000]);
        } catch (InterruptedException e) {
            // Wrapped so that the handler can still declare only IOException.
            throw new java.io.IOException(e);
        }
    }

    private String url(int row) {
        return base() + NAMES[row];
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static File dir() {
        // Folder the cache writes downloads into, as downloadShowsProgress… checks through
        // cached(0).
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evretec.retro.ringtones/cache/audio");
    }

    /** Launches the screen and hands it a playlist of the server's sounds, as the playlist manager does. */
    private void open() throws Exception {
        host.launch();
        // The same instance that Host bound, so its in-memory state can be asserted directly.
        cache = host.service(new ComponentName(host.app, AudioCacheService.class));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio154695/remote", "Remote");
        String[] urls = {url(0), url(1), url(2), url(3)};
        builder.setTracks(urls, NAMES, NAMES, new String[] {"file", "file", "file", "file"});
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the playlist is handed over, so no broadcast from the first sync is
        // missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "com.evretec.retro.ringtones.AudioCache.broadcast.DOWNLOADED" is recorded as
                // "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        host.handPlaylist(builder.build());
    }

    /** Runs the main thread and hands started services their intents, without waiting for the
     * services' workers, until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds with 10 ms sleeps, about 10 seconds, before failing. The sleep gives
        // the server's real threads time to send.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Unlike pump, workers are not idled here, so a download held on the gate does not
            // block the loop.
            host.startServices();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private File cached(int row) {
        // The path the service maps the url to. The file need not exist.
        return new File(cache.getCachePath(url(row)));
    }

    private Notification notification() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private void writeCache(String filename, String json) throws Exception {
        Files.write(host.app.getFileStreamPath(filename).toPath(), json.replace("@", base()).getBytes());
    }

    private void cacheIntent(String action) throws Exception {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class));
        host.pump();
    }

    private boolean savedInFile(String filename, int row) throws Exception {
        // Reads the file from disk, not the service's in-memory map.
        return AudioCacheMap.read(host.app, filename).isCached(url(row));
    }

    @Test
    public void bindsWhileStartedMergesTheOldScreenCacheAndSyncsOnReturn() throws Exception {
        writeCache("audio_cache.dat", "[{key:'@tone.wav',keep:false,fileName:'',status:QUEUED,size:-1},"
                + "{key:'@page.wav',keep:true,fileName:'page.wav',status:DOWNLOADED,size:-1}]");
        writeCache("Audio154695_cache.dat", "[{key:'@slow.wav',keep:true,fileName:'slow.wav',status:DOWNLOADED,size:-1}]");
        dir().mkdirs();
        // An empty file at the kept entry's path makes that entry count as cached.
        new File(dir(), NAMES[0]).createNewFile();
        open();
        assertEquals("audio_cache.dat", cache.currentKey);
        assertEquals(QUEUED, cache.getItem(url(1)).status);
        assertTrue(cache.isCached(url(0)) && cache.isCached(url(2)));
        // After the merge, the old per-screen file is removed and remembered as not found.
        assertFalse(host.app.getFileStreamPath("Audio154695_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio154695_cache.dat"));

        // Stopping the screen unbinds both services, and starting it binds them again and syncs.
        host.controller.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        host.controller.start();
        host.pump();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(cache.isCached(url(0)));
        assertFalse(cache.getItem(url(2)).keep);
        // The entry that was QUEUED in the seeded file has now been fetched and written to disk.
        assertTrue(cache.isCached(url(1)) && cached(1).exists());
    }

    @Test
    public void downloadShowsProgressKeepsTheFileAndSavesTheCacheFile() throws Exception {
        open();
        host.selectContextItem(12, 0);
        // Waits only until bytes have arrived while the gate still holds the rest, so the
        // notification is caught mid-download.
        until(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(SIZE, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(NAMES[0], notification().extras.getString(Notification.EXTRA_TEXT));
        gate.countDown();
        host.pump();
        assertTrue(cache.getItem(url(0)).keep);
        assertEquals(DOWNLOADED, cache.getItem(url(0)).status);
        assertEquals(new File(dir(), NAMES[0]), cached(0));
        assertEquals(SIZE, cached(0).length());
        assertEquals(Arrays.asList("DOWNLOADED"), heard);
        assertTrue(savedInFile("audio_cache.dat", 0));
        // The progress notification is gone once the download ends.
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayPlaysTheRowThroughAudioServiceWhenTheDownloadEnds() throws Exception {
        open();
        host.selectContextItem(11, 1);
        host.pump();
        AudioService player = host.service(new ComponentName(host.app, AudioService.class));
        assertTrue(cache.isCached(url(1)));
        assertTrue(player.isPlaying());
        assertEquals(url(1), player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        open();
        host.selectContextItem(12, 0);
        host.selectContextItem(12, 1);
        // With row 0 held on the gate, row 1 is asserted to still be waiting.
        until(() -> cache.getItem(url(0)).status == DOWNLOADING);
        assertEquals(QUEUED, cache.getItem(url(1)).status);
        host.selectContextItem(13, 0);
        host.selectContextItem(13, 1);
        // One round delivers both selections' intents before the gate opens.
        until(() -> true);
        gate.countDown();
        host.pump();
        for (int row = 0; row < 2; row++) {
            assertEquals(CANCELLED, cache.getItem(url(row)).status);
            assertFalse(cached(row).exists());
        }
        // The queued row was never requested from the server.
        assertEquals(1, hits.get());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        host.selectContextItem(12, 1);
        host.pump();
        File file = cached(1);
        host.selectContextItem(19, 1);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url(1)));
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), heard);
    }

    @Test
    public void resetOfThePlayingRowStopsThePlayerAndZeroesTheEntry() throws Exception {
        open();
        host.selectContextItem(12, 1);
        host.pump();
        // Clicking the cached row starts playback, so the next selection acts on the playing item.
        host.row(1).performClick();
        host.pump();
        AudioService player = host.player();
        assertTrue(player.isPlaying());
        host.selectContextItem(18, 1);
        host.pump();
        assertTrue(player.isStopped());
        assertEquals(0, cache.getItem(url(1)).size);
        assertFalse(cache.isCached(url(1)));
        host.selectContextItem(12, 1);
        host.pump();
        assertTrue(cache.isCached(url(1)));
    }

    @Test
    public void cachedRefusedOfflineAndFailedRequestsLeaveLaterDownloadsSaved() throws Exception {
        open();
        host.selectContextItem(12, 1);
        host.pump();
        // A second selection of the cached row gives ALREADY_IN_CACHE without a request.
        host.selectContextItem(12, 1);
        host.selectContextItem(12, 2);
        host.selectContextItem(12, 3);
        host.pump();
        // One request each for tone.wav, page.wav and gone.wav. The repeat made none.
        assertEquals(3, hits.get());
        assertEquals(ERROR, cache.getItem(url(2)).status);
        assertEquals(ERROR, cache.getItem(url(3)).status);
        assertFalse(cached(2).exists() || cached(3).exists());
        host.setOnline(false);
        host.selectContextItem(12, 0);
        // While offline, the selection starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.setOnline(true);
        // The file is removed behind the cache's back. The selection then gives READY and no
        // DELETED broadcast, as heard shows.
        cached(1).delete();
        host.selectContextItem(19, 1);
        host.pump();
        assertEquals(READY, cache.getItem(url(1)).status);
        assertFalse(cache.isCached(url(1)));
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "ERROR"), heard);
        host.selectContextItem(12, 0);
        gate.countDown();
        host.pump();
        // A download finished after the earlier failures is still written to the cache file.
        assertTrue(savedInFile("audio_cache.dat", 0));
    }

    @Test
    public void saveAndLoadTheCacheFileAndRecordAForeignDownloadInItsOwnFile() throws Exception {
        open();
        // A download started with its own cache file name is recorded there and not in the
        // service's map.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url(1))
                .putExtra(X + "extra.TO_PATH", host.app.getCacheDir() + "/foreign.wav")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.pump();
        assertTrue(savedInFile("other.dat", 1));
        assertFalse(cache.isTracked(url(1)));
        assertEquals(Arrays.asList("DOWNLOADED"), heard);

        File current = host.app.getFileStreamPath("audio_cache.dat");
        Files.copy(host.app.getFileStreamPath("other.dat").toPath(), current.toPath());
        // Copying other.dat over the current file and loading it makes the service see that
        // download.
        cacheIntent("LOAD_CACHE");
        assertTrue(cache.isCached(url(1)));
        assertTrue(current.delete());
        cacheIntent("SAVE_CACHE");
        assertTrue(savedInFile("audio_cache.dat", 1));

        // A delete made after a save has written the file, before the saver's reply, is saved by
        // the next save that saves only changes.
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(save);
        host.startServices();
        // Lets the saver write the file before its reply reaches the main thread, and the clock
        // steps put the delete between the two.
        host.idleWorkers();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        host.selectContextItem(19, 1);
        host.startServices();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        host.pump();
        // The file still holds the state from before the delete.
        assertEquals(DOWNLOADED, AudioCacheMap.read(host.app, "audio_cache.dat").getState(url(1)));
        // The same Intent is reused, and the extra makes this save write only changes.
        host.app.startService(save.putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(READY, AudioCacheMap.read(host.app, "audio_cache.dat").getState(url(1)));
    }

    @Test
    public void mapSparesKeptEntriesEvictsTheOldestOtherAndMergesTheOtherMapOverIt() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each deleted key with its success flag, for example "btrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        map.setPath("a", map.getNewPath("http://h/a.wav"));
        map.setKeep("a", true);
        String path = map.getNewPath("http://h/x/a.wav");
        // "a.wav" is already taken by key a, so the second path gets the suffix "_1".
        assertTrue(path.endsWith("/a_1.wav"));
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        map.setPath("b", path);
        map.setState("c", QUEUED);
        // Adding c pushes out b, the oldest entry that is not kept. The kept entry a stays and b's
        // file is deleted.
        assertTrue(map.isTracked("a") && map.isTracked("c") && !map.isTracked("b"));
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("btrue"), deleted);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setKeep("c", true);
        other.setState("c", DOWNLOADED);
        other.setState("d", ERROR);
        // The other map's entry for c overrides this one's. d, with ERROR, is not tracked after
        // the merge.
        map.mergeFrom(other);
        assertEquals(DOWNLOADED, map.getState("c"));
        assertTrue(map.isTracked("a") && !map.isTracked("d"));
    }
}
