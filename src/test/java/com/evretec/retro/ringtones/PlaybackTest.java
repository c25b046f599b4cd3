/*
 * Robolectric tests that work the ringtone screen through its list rows, buttons, options menu and
 * activity lifecycle, then check the AudioService, which row is marked as activated, and the
 * toasts and status text shown. Each test calls open(), which reuses a Host the test already made
 * or builds a new one, takes that Host's player and launches the screen. Setting host to null
 * before a second open() starts again with a new Host, so that state read back on the next start
 * can be checked. tap, press and menu each act on a row, view id or menu item and then call
 * host.pump() before the test asserts anything.
 */
package com.evretec.retro.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.Menu;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set by open(), or by a test that must prepare the Host before launching; null makes the next
     * open() build a new one.
     */
    private Host host;
    /**
     * Re-read from the current Host on every open(), so it follows host when host is replaced.
     */
    private AudioService player;

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() throws Exception {
        open();
        tap(2);
        assertPlays(2);
        // After an advance of 500 the position must reach at least 400, which leaves 100 of slack.
        host.advance(500);
        assertTrue(player.getCurrentPosition() >= 400);
    }

    @Test
    public void buttonsPauseResumeStopPlayAndStepThroughTheService() throws Exception {
        open();
        tap(2);
        host.advance(300);
        press(R.id.pause);
        // The position sampled right after pausing must stay the same while 300 more pass.
        int at = player.getCurrentPosition();
        host.advance(300);
        assertTrue(player.isPaused());
        assertEquals(at, player.getCurrentPosition());
        press(R.id.play);
        host.advance(200);
        assertPlays(2);
        assertTrue(player.getCurrentPosition() > at);
        press(R.id.stop);
        assertTrue(player.isStopped());
        press(R.id.play);
        assertPlays(2);
        press(R.id.next);
        assertPlays(3);
        press(R.id.prev);
        assertPlays(2);
    }

    @Test
    public void prevAndNextMoveTheSelectionOffTheServicesListAndWarnWithoutAList() throws Exception {
        host = new Host();
        player = host.player();
        // The service holds a one-track list with id "other" that is not the screen's list, so
        // prev and next must move only the screen's selection.
        player.setPlaylist(list("other", "arcade_coin.wav", "Other"));
        open();
        // With no row marked, next marks row 0 and prev from row 0 wraps to row 4; the service
        // stays stopped and keeps its own list.
        press(R.id.next);
        assertEquals(0, marked());
        press(R.id.prev);
        assertEquals(4, marked());
        assertTrue(player.isStopped());
        assertEquals("other", player.getPlaylist().id);

        // A load the process never finished leaves the manager's status LOADING: the screen waits for its list.
        host.app.getSharedPreferences("com.evretec.retro.ringtones.Audio154695.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Dropping host makes open() launch a new screen, which sees the LOADING status stored
        // just above.
        host = null;
        open();
        for (int id : new int[] {R.id.prev, R.id.next}) {
            // Resetting first keeps one button's assert from passing on the other button's toast.
            ShadowToast.reset();
            press(id);
            assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void repeatIndicatorCyclesWithToastsAndIsReadBackOnTheNextStart() throws Exception {
        open();
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // After press i the mode is values()[(i + 1) % 3]: press 0 expects values()[1], and press
        // 2 wraps back to values()[0].
        for (int i = 0; i < 3; i++) {
            press(R.id.indicator_repeat);
            assertEquals(host.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player.getRepeatMode());
            assertTrue(checked(items[i]));
        }
        // Choosing the menu item sets ALL_TRACKS directly, so the restart below has a known mode
        // to read back.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));

        host = null;
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void endOfASoundStopsRepeatsItOrPlaysTheNextWrapping() throws Exception {
        open();
        tap(1);
        // With repeat off, the sound ends and the service stops; the test relies on row 1
        // finishing within 600.
        host.advance(600);
        assertTrue(player.isStopped());

        menu(R.id.repeat_mode_single);
        tap(1);
        host.advance(600);
        assertPlays(1);
        // A position under 400 after 600 shows that the same row restarted rather than played on.
        assertTrue(player.getCurrentPosition() < 400);

        menu(R.id.repeat_mode_all);
        tap(3);
        host.advance(900);
        // With repeat all, row 3 ends and row 4 follows; after row 4 ends, playback wraps to row
        // 0.
        assertPlays(4);
        host.advance(600);
        assertPlays(0);
    }

    @Test
    public void optionsMenuStopsAndHasNoCurrentTrackToGoTo() throws Exception {
        open();
        tap(2);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // After stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homePauseAndFinishStopTheSound() throws Exception {
        open();
        tap(2);
        // Leaving through home, pausing, and a full pause-stop-destroy after a rotation must each
        // stop the sound.
        host.controller.userLeaving();
        host.pump();
        assertTrue(player.isStopped());

        tap(2);
        host.controller.pause();
        host.pump();
        assertTrue(player.isStopped());

        // Resume first so the screen is in the foreground again before the next tap.
        host.controller.resume();
        tap(2);
        rotate();
        host.controller.pause().stop().destroy();
        host.pump();
        assertTrue(player.isStopped());
    }

    @Test
    public void rotationKeepsTheSoundPlaying() throws Exception {
        open();
        tap(2);
        rotate();
        // The display is rotated and the activity recreated; row 2 must still play and be the
        // marked row.
        host.controller.recreate();
        host.pump();
        assertPlays(2);
    }

    @Test
    public void unplayableSoundsShowTheServicesErrorInTheStatusLine() throws Exception {
        host = new Host();
        // Every source reports a duration of 1000 and raises MEDIA_ERROR_UNKNOWN at offset 100, so
        // each sound fails soon after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        open();
        tap(2);
        host.advance(300);
        assertTrue(player.isStopped());
        assertEquals(host.app.getString(R.string.error_unable_to_play, "8-Bit Alarm"), status());

        // A one-track list saved to lost.json and loaded through the manager replaces the screen's
        // rows; this failure shows right after the tap, with no advance.
        new Playlist.PlaylistLoader(list("lost", "lost.wav", "Lost Tone")).save(host.app, "lost.json");
        host.app.startService(Audio154695_PlaylistManager.createLoadIntent(host.app, "lost.json"));
        host.pump();
        tap(0);
        assertTrue(player.isStopped());
        assertEquals(host.app.getString(R.string.error_unable_to_play, "Lost Tone"), status());
    }

    private void open() throws Exception {
        if (host == null) {
            host = new Host();
        }
        player = host.player();
        host.launch();
    }

    /**
     * Builds a one-track playlist, passing the id as both builder arguments, with an empty
     * description and track type "file".
     */
    private static Playlist list(String id, String file, String title) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        builder.setTracks(new String[] {file}, new String[] {title}, new String[] {""}, new String[] {"file"});
        return builder.build();
    }

    private void tap(int row) throws Exception {
        host.row(row).performClick();
        host.pump();
    }

    private void press(int id) throws Exception {
        host.activity().findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(host.activity()).clickMenuItem(id);
        host.pump();
    }

    private boolean checked(int id) {
        Menu menu = shadowOf(host.activity()).getOptionsMenu();
        // The menu is prepared again first so the checked states match the current repeat mode
        // before they are read.
        host.activity().onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private static void rotate() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    }

    private String status() {
        return ((TextView) host.activity().findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Returns the single activated row among the recycler view's children, or -1 if none; a second
     * activated row fails the assert.
     */
    private int marked() {
        int marked = -1;
        for (int i = 0; i < host.activity().recyclerView.getChildCount(); i++) {
            if (host.row(i).isActivated()) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    /**
     * A row counts as playing only when the service plays, its now-playing text equals that row's
     * text and no other row is marked.
     */
    private void assertPlays(int row) {
        assertTrue(player.isPlaying());
        assertEquals(host.row(row).getText().toString(), player.getNowPlayingText());
        assertEquals(row, marked());
    }
}
