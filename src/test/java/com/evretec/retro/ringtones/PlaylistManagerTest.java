/*
 * Robolectric tests for the playlist manager service: they start its LOAD, SAVE, EXPAND and CANCEL
 * jobs as intents, run them with host.pump(), and check the status it stores, the playlist it
 * leaves as the last one and the local broadcasts it sends. setUp registers a receiver that
 * records each of five broadcast actions as its short name plus the STATUS extra. run() returns
 * the stored status followed by those records and then clears them, so each assert sees only what
 * happened since the previous run(). Some tests turn the playlist file into a named pipe so a job
 * blocks on it while the test inspects state mid-job; others launch the screen to check how it
 * reacts to the manager's broadcasts.
 */
package com.evretec.retro.ringtones;

import static org.junit.Assert.*;
import static com.evretec.retro.ringtones.Audio154695_PlaylistManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes actions, broadcast actions and preference keys, and X prefixes intent extras;
     * FILE is the playlist file name used throughout.
     */
    static final String P = "com.evretec.retro.ringtones.Audio154695.PlaylistManager.",
            X = "com.evretec.retro.ringtones.PlaylistManager.extra.", FILE = "Audio154695_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the max age passed by every load() call in
     * these tests.
     */
    static final long DAY = 86400000L;
    /**
     * Broadcast records in arrival order, such as "ERROR ERROR_SAVING"; run() empties this list
     * after reporting it.
     */
    final List<String> heard = new ArrayList<>();
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The extra 10 skips "broadcast.", which has ten characters, so P +
                // "broadcast.ERROR" is recorded as "ERROR".
                heard.add(i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void saveWritesTheLastPlaylistAndLoadReadsItBack() throws Exception {
        Playlist saved = template();
        saved.folder = "sounds";
        saved.resumePosition = 1500;
        setLastPlaylist(saved);
        // The written timestamp must fall between the clock reading taken before the job and one
        // taken after it.
        long before = System.currentTimeMillis();
        assertEquals("SAVED [PLAYLIST_SAVED null]", run(job("SAVE", FILE)));
        long at = new JSONObject(read(host.app.openFileInput(FILE))).getLong("timestamp");
        assertTrue(at >= before && at <= System.currentTimeMillis());

        // A fresh file reads back as a new object with all thirteen compared fields equal,
        // including folder and resumePosition.
        assertEquals("FRESH [PLAYLIST_LOADED null]", run(load(FILE, DAY)));
        assertNotSame(saved, getLastPlaylist());
        assertEquals(fields(saved), fields(getLastPlaylist()));

        setLastPlaylist(null);
        // With no last playlist, SAVE fails both in the stored status and in an ERROR broadcast.
        assertEquals("ERROR_SAVING [ERROR ERROR_SAVING]", run(job("SAVE", FILE)));
    }

    @Test
    public void loadTellsStaleMissingAndUnreadableFilesApart() throws Exception {
        // A file one day and one minute old is stale under a one-day limit, yet createLoadIntent
        // still loads it, so that intent does not apply the one-day limit.
        write(json(DAY + 60000));
        assertEquals("STALE [PLAYLIST_NOT_LOADED STALE]", run(load(FILE, DAY)));
        assertEquals("FRESH [PLAYLIST_LOADED null]", run(createLoadIntent(host.app, FILE)));
        // A timestamp one minute in the future also counts as stale.
        write(json(-60000));
        assertEquals("STALE [PLAYLIST_NOT_LOADED STALE]", run(load(FILE, DAY)));
        // Truncated JSON is reported as NOT_LOADED, a missing file as NOT_FOUND, and an empty name
        // as an ERROR broadcast instead.
        write("{'timestamp':");
        assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(FILE, DAY)));
        assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED NOT_FOUND]", run(load("none.json", DAY)));
        assertEquals("ERROR_LOADING [ERROR ERROR_LOADING]", run(load("", DAY)));
    }

    @Test
    public void expandBuildsTheTemplateFromTheArraysAndSavesWhenAsked() throws Exception {
        Playlist template = template();
        setLastPlaylist(template);
        // Without saving, EXPAND builds one FILE item per resource array entry, keeps the
        // template's first six fields (id through autoPlay) and writes no file.
        assertEquals("EXPANDED [PLAYLIST_EXPANDED null]", run(expand(false)));
        Playlist expanded = getLastPlaylist();
        Resources r = host.app.getResources();
        String[] files = r.getStringArray(R.array.Audio154695_track_files), titles = r.getStringArray(R.array.Audio154695_track_titles),
                notes = r.getStringArray(R.array.Audio154695_track_descriptions);
        assertEquals(files.length, expanded.getCount());
        for (int i = 0; i < files.length; i++) {
            assertEquals(new AudioItem(titles[i], files[i], notes[i], AudioItem.Type.FILE), expanded.getItem(i));
        }
        assertEquals(fields(template).subList(0, 6), fields(expanded).subList(0, 6));
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        // With SAVE_AFTER_EXPANDING, the expanded broadcast comes before the saved one and the
        // stored status ends as SAVED.
        assertEquals("SAVED [PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run(expand(true)));
        Playlist second = getLastPlaylist();
        run(load(FILE, DAY));
        assertEquals(fields(second), fields(getLastPlaylist()));

        setLastPlaylist(null);
        // With no last playlist there is no template to expand, so the job reports
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING [ERROR ERROR_EXPANDING]", run(expand(true)));
    }

    @Test
    public void jobsInFlightStoreTheirStatusAndCancelStopsThem() throws Exception {
        setLastPlaylist(template());
        // A description of 2^20 characters makes the saved JSON far larger than a pipe's buffer,
        // so SAVE cannot finish writing until the test reads.
        getLastPlaylist().items.get(0).description = "x".repeat(1 << 20);
        File pipe = pipe();
        // The service's onStartCommand is called directly with start ids 1, 2 and 3; opening the
        // pipe's read end blocks until the job opens it for writing.
        manager().onStartCommand(job("SAVE", FILE), 0, 1);
        FileInputStream in = new FileInputStream(pipe);
        // Deleting only removes the pipe's name; streams already open on it keep working.
        pipe.delete();
        // While SAVE is blocked, the stored status is SAVING and only isSavingOrExpanding is true.
        assertEquals("SAVING true false false", busy());
        // Draining and closing the stream lets the SAVE job finish.
        read(in);

        pipe = pipe();
        manager().onStartCommand(load(FILE, DAY), 0, 2);
        try (OutputStream out = new FileOutputStream(pipe)) {
            pipe.delete();
            assertEquals("LOADING false true false", busy());
            // CANCEL arrives while the load waits on the pipe; the write that follows lets the
            // load go on, and it then reports CANCELLED_LOADING.
            manager().onStartCommand(job("CANCEL", null), 0, 3);
            out.write(json(60000).getBytes());
        }
        // run() with no jobs only pumps, so it also collects the broadcast from the earlier SAVE.
        assertEquals("CANCELLED_LOADING [PLAYLIST_SAVED null, ERROR CANCELLED_LOADING]", run());

        host = new Host();
        Playlist template = template();
        setLastPlaylist(template);
        // Pausing the service's looper, read by reflection from mServiceLooper, holds EXPAND back
        // so that the CANCEL started with it stops it; the last playlist stays the same object.
        shadowOf((Looper) ReflectionHelpers.getField(manager(), "mServiceLooper")).pause();
        assertEquals("CANCELLED_EXPANDING [ERROR CANCELLED_EXPANDING]", run(expand(true), job("CANCEL", null)));
        assertSame(template, getLastPlaylist());
    }

    @Test
    public void theShippedScreenTakesTheManagersBroadcasts() throws Exception {
        host.launch();
        // The refresh item is absent when the screen starts normally.
        assertNull(shadowOf(host.activity()).getOptionsMenu().findItem(R.id.refresh));
        // The test starts only the load, yet NOT_FOUND is followed by EXPANDED and SAVED
        // broadcasts, and the player ends up holding the manager's last playlist object.
        assertEquals("SAVED [PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]",
                run(load(FILE, DAY)));
        assertSame(getLastPlaylist(), host.player().getPlaylist());

        write(json(60000));
        // A fresh file is loaded and then saved, and the rows show its single track.
        assertEquals("SAVED [PLAYLIST_LOADED null, PLAYLIST_SAVED null]", run(load(FILE, DAY)));
        assertEquals(Arrays.asList("Pager Beep"), host.rows());
        assertSame(getLastPlaylist(), host.player().getPlaylist());
    }

    @Test
    public void refreshItemShowsProgressUntilTheExpandedListArrives() throws Exception {
        rotateDuringLoad();
        MenuItem refresh = shadowOf(host.activity()).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays hidden until refresh is chosen and is shown while
        // the expand job runs.
        assertFalse(refresh.getActionView().isShown());

        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView().isShown());
        // Once the expanded list arrives the progress view hides and five rows appear.
        assertEquals("SAVED [PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run());
        assertFalse(refresh.getActionView().isShown());
        assertEquals(5, host.rows().size());
        assertSame(getLastPlaylist(), host.player().getPlaylist());

        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView().isShown());
        setLastPlaylist(null); // as in a new process
        // The progress view also hides when the expand fails.
        assertEquals("ERROR_EXPANDING [ERROR ERROR_EXPANDING]", run());
        assertFalse(refresh.getActionView().isShown());
    }

    @Test
    public void restartReloadsOrExpandsByTheStoredStatus() throws Exception {
        rotateDuringLoad();
        host.controller.pause().stop();
        // Stopping the screen leads to a save.
        assertEquals("SAVED [PLAYLIST_SAVED null]", run());
        // A two-day-old file is stale on restart, so the screen expands and saves after the failed
        // load.
        write(json(2 * DAY));
        host.controller.restart().resume();
        assertEquals("SAVED [PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run());
        assertEquals(5, host.rows().size());

        host.controller.pause().stop();
        // After the stop's save, an explicit expand leaves the stored status EXPANDED, and restart
        // then expands and saves instead of loading.
        assertEquals("EXPANDED [PLAYLIST_SAVED null, PLAYLIST_EXPANDED null]", run(expand(false)));
        host.controller.restart().resume();
        assertEquals("SAVED [PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run());
    }

    /** A rotation while the manager loads and a sound's info is looked up, restored from a state
     * that says the list is expandable. */
    private void rotateDuringLoad() throws Exception {
        host.launch();
        // Opens the sound dialog whose title is checked after the rebuild.
        host.selectContextItem(6, 1);
        File pipe = pipe();
        // The load opens the pipe for reading, and the FileOutputStream below blocks until it
        // does.
        manager().onStartCommand(load(FILE, DAY), 0, 1);
        try (OutputStream out = new FileOutputStream(pipe)) {
            pipe.delete();
            Bundle state = new Bundle();
            // The state saved during teardown gets two flags added before a new activity is built
            // from it; replacing host.controller makes later lifecycle calls reach the new screen.
            host.controller.pause().stop().saveInstanceState(state).destroy();
            state.putBoolean("PlaylistIsExpandable", true);
            state.putBoolean("NeedRefreshAction", true);
            host.controller = Robolectric.buildActivity(Audio154695.class).setup(state);
            // The JSON is written only after the rebuild, so the load finishes while the new
            // screen exists.
            out.write(json(60000).getBytes());
        }
        assertEquals("SAVED [PLAYLIST_LOADED null, PLAYLIST_SAVED null]", run());
        assertEquals(Arrays.asList("Pager Beep"), host.rows());
        assertSame(getLastPlaylist(), host.player().getPlaylist());
        assertEquals("Arcade Coin", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
    }

    /** The playlist file as a pipe: a job that opens it waits for the test to open the other end. */
    private File pipe() throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // Requires an mkfifo command where the tests run; waitFor makes sure the pipe exists
        // before any job opens it.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        return file;
    }

    private String busy() {
        // Stored status followed by the three flag queries, for example "SAVING true false false".
        return readStatus(host.app) + " " + isSavingOrExpanding(host.app)
                + " " + isLoadingOrExpanding(host.app) + " " + isExpanding(host.app);
    }

    /**
     * One stream-type track with repeat, shuffle, index 3 and autoPlay all set, so round trips and
     * expansion show whether those fields carry through.
     */
    private static Playlist template() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio154695/playlist_0", "Template");
        b.setTracks(new String[] {"pager_beep.wav"}, new String[] {"Pager Beep"}, new String[] {"Beeps"}, new String[] {"stream"});
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.currentIndex = 3;
        b.autoPlay = true;
        return b.build();
    }

    /**
     * The thirteen fields the tests compare, in a fixed order; expand checks only the first six.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.repeatMode, p.shuffleMode, p.currentIndex, p.autoPlay, p.items, p.folder,
                p.url, p.origin, p.state, p.ownerClassName, p.resumePosition);
    }

    /**
     * Single-quoted JSON whose timestamp is now minus age: json(60000) is one minute old and
     * json(-60000) one minute in the future.
     */
    private static String json(long age) {
        return "{'timestamp':" + (System.currentTimeMillis() - age) + ",'id':'Audio154695/playlist_0','repeatMode':'OFF','shuffleMode':'SEQUENTIAL',"
                + "'resumePosition':0,'currentIndex':0,'autoPlay':false,'items':[{'title':'Pager Beep','uri':'pager_beep.wav','type':'FILE'}]}";
    }

    private void write(String text) throws Exception {
        // Mode 0 replaces any earlier contents of the file.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes());
        }
    }

    private static String read(FileInputStream in) throws Exception {
        // The stream is closed once it has been read fully, which in the pipe tests tells the
        // writing job the reader is done.
        try (in) {
            return new String(new BufferedInputStream(in).readAllBytes());
        }
    }

    private Intent job(String action, String file) {
        // An explicit intent to the manager service; CANCEL passes a null file name.
        return new Intent(P + "action." + action, null, host.app, Audio154695_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    private Intent load(String file, long maxAge) {
        return job("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) {
        // Passes the four track resource arrays and whether to save afterwards.
        return job("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio154695_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio154695_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio154695_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio154695_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    private String run(Intent... jobs) throws Exception {
        for (Intent job : jobs) {
            // All jobs are started before a single pump, so jobs sent together are queued in the
            // order given.
            host.app.startService(job);
        }
        host.pump();
        String result = readStatus(host.app) + " " + heard;
        heard.clear();
        return result;
    }

    private Audio154695_PlaylistManager manager() throws Exception {
        // Returns the service instance the Host holds for this component, for direct calls and
        // reflection.
        return host.service(new ComponentName(host.app, Audio154695_PlaylistManager.class));
    }
}
