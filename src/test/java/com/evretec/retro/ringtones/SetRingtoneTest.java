/*
 * Drives the soundboard screen through Host to check that long-pressing a row and choosing a "Set
 * as …" item saves the sound and makes it a system default. The default is set only once the
 * storage permission is granted and, where settings are not writable, the write-settings screen is
 * allowed. Each test calls start first, which launches the screen and collects the service's local
 * broadcasts into broadcasts with the shared prefix cut off. The helpers stand in for the
 * framework: granted and settingsResult deliver results late, click and dialog work the latest
 * AlertDialog, and assertToast reads and clears the latest toast.
 */
package com.evretec.retro.ringtones;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Storage permission name, compared against the request the screen makes and granted or denied
     * through Robolectric's application shadow.
     */
    private static final String WES = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Action prefix of the service's broadcasts; the trailing dot lets start append RINGTONE_SET
     * and ERROR, and lets the receiver strip the prefix back off by its length.
     */
    private static final String SERVICE = "com.evretec.retro.ringtones.SetRingtoneService.";
    /**
     * Context menu titles as the screen shows them; chooseFromContextMenu picks an item by this
     * text.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound",
            ALARM = "Set as alarm sound";
    /**
     * Action suffixes received so far, in order; delivery is posted to the main looper, so an
     * entry appears only after that looper has run.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;

    @Test
    public void longPressSetsTheAlarmSoundInTheMediaStore() throws Exception {
        start();
        host.chooseFromContextMenu(1, ALARM);
        // With storage writable all three items are offered; refusalsShowTheirToasts… shows the
        // ringtone item gone once the phone type is NONE.
        assertEquals(Arrays.asList(RINGTONE, NOTIFICATION, ALARM), host.contextMenuTitles());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        // Code 3 is the request code for the alarm action's storage request; the ringtone action's
        // request is replayed with code 1 in storagePermissionRationaleAndAnswers.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {WES}, request.requestedPermissions);
        // No write-settings dialog follows because this test leaves settings writable, so the
        // grant alone carries the action through to the media store.
        host.answerPermissionRequest(true);

        Uri alarm = getActualDefaultRingtoneUri(host.app, TYPE_ALARM);
        try (Cursor row = host.app.getContentResolver().query(alarm, null, null, null, null)) {
            row.moveToFirst();
            // Expected: display name, title, relative path, then the flags alarm 1 and ringtone,
            // notification and music 0; slashes are removed, so "Alarms/" compares as "Alarms".
            assertEquals("arcade_coin.wav Arcade Coin " + Environment.DIRECTORY_ALARMS + " 1 0 0 0",
                    text(row, AudioColumns.DISPLAY_NAME, AudioColumns.TITLE, AudioColumns.RELATIVE_PATH,
                            AudioColumns.IS_ALARM, AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION,
                            AudioColumns.IS_MUSIC).replace("/", ""));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(alarm);
             InputStream asset = host.app.getAssets().open("arcade_coin.wav")) {
            // The saved copy must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Exactly one success broadcast and no ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void writeSettingsScreenCarriesOnOrDropsThePendingAction() throws Exception {
        start();
        // Storage is granted up front so only the write-settings step stands between the choice
        // and the default sound.
        shadowOf(host.app).grantPermissions(WES);
        host.setCanWriteSettings(false);
        host.chooseFromContextMenu(2, ALARM);
        assertMessage(R.string.write_settings_permission_request);
        // Declining starts no settings screen, and the late settingsResult after it must not
        // revive the dropped choice; the null default checked below covers all three refusals.
        click(BUTTON_NEGATIVE);
        assertNull(shadowOf(host.activity()).getNextStartedActivityForResult());
        settingsResult();
        host.chooseFromContextMenu(2, ALARM);
        // Cancelling the dialog must drop the action just as the negative button does.
        dialog().cancel();
        host.pump();
        settingsResult();
        host.chooseFromContextMenu(2, ALARM);
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(host.activity()).peekNextStartedActivityForResult();
        // Request code 50 is the one settingsResult replays.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
        // Answering no on the settings screen keeps the alarm unset even when a late result then
        // arrives with settings writable.
        host.answerPermissionRequest(false);
        settingsResult();
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));

        host.chooseFromContextMenu(2, ALARM);
        click(BUTTON_POSITIVE);
        // Allowing the settings screen this time sets the alarm, and this is the only RINGTONE_SET
        // over the whole test.
        host.answerPermissionRequest(true);
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void storagePermissionRationaleAndAnswers() throws Exception {
        start();
        // With the rationale flag on, choosing an item first shows the explanation dialog instead
        // of asking at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WES, true);
        host.chooseFromContextMenu(0, RINGTONE);
        assertMessage(R.string.file_save_permission_request);
        click(BUTTON_NEGATIVE);
        // A grant for code 1 that arrives after the dialog was declined finds no pending action,
        // so the screen shows the could-not-get-item toast.
        granted(1);
        assertToast(R.string.error_could_not_get_selected_item);
        host.chooseFromContextMenu(0, RINGTONE);
        dialog().cancel();
        host.pump();
        granted(1);
        assertToast(R.string.error_could_not_get_selected_item);
        // Neither the negative button nor cancel ever reached the system permission request.
        assertNull(shadowOf(host.activity()).getLastRequestedPermission());

        host.chooseFromContextMenu(0, RINGTONE);
        click(BUTTON_POSITIVE);
        // A denied request leaves the ringtone unset; choosing again brings the rationale back,
        // and this time the grant sets it.
        host.answerPermissionRequest(false);
        host.chooseFromContextMenu(0, RINGTONE);
        click(BUTTON_POSITIVE);
        host.answerPermissionRequest(true);
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void refusalsShowTheirToastsAndAFailureBroadcastsError() throws Exception {
        // Marks the playlist manager as still loading before launch, so the screen starts with no
        // playlist.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.evretec.retro.ringtones.Audio154695.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        start();
        // A late grant with no playlist ends in the no-playlist toast.
        granted(3);
        assertToast(R.string.error_no_playlist);

        // Row 0 is a file, row 1 the live stream and row 2 a file that is not among the assets.
        handPlaylist("arcade_coin.wav", "radio", "missing.wav");
        shadowOf(host.app).grantPermissions(WES);
        // With external storage removed, the choice is refused before any permission step, and the
        // toast names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseFromContextMenu(0, NOTIFICATION);
        assertToast(R.string.unable_to_set_no_external_storage, "notification sound");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.chooseFromContextMenu(1, ALARM);
        // A live stream cannot be saved, so the alarm choice is refused with its own toast.
        assertToast(R.string.unable_to_set_live_stream, "alarm sound");

        shadowOf(host.app).denyPermissions(WES);
        host.chooseFromContextMenu(0, RINGTONE);
        // The phone type becomes NONE after storage is asked for but before the grant arrives, so
        // the ringtone choice is refused only when the grant is handled.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.answerPermissionRequest(true);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        host.chooseFromContextMenu(0, ALARM);
        // Without telephony the ringtone item is no longer offered.
        assertEquals(Arrays.asList(NOTIFICATION, ALARM), host.contextMenuTitles());

        // The alarm set just above from row 0 gave RINGTONE_SET; missing.wav cannot be copied, so
        // the service broadcasts ERROR and no notification default is stored.
        handPlaylist("missing.wav");
        host.chooseFromContextMenu(0, NOTIFICATION);
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), broadcasts);
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    private void start() throws Exception {
        // Must run first in each test; the receiver is registered on the Host's application, which
        // is the context the local broadcast manager keys on.
        host = new Host();
        host.launch();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // DEFAULT is added because IntentFilter.match fails on any intent category that the filter
        // lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, so SERVICE + "ERROR" is recorded as "ERROR".
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /** The playlist manager hands the screen a playlist ("radio" is a live stream). */
    private void handPlaylist(String... files) throws Exception {
        // Every entry except "radio" is typed file, and the same array is passed for the three
        // text fields.
        String[] types = Arrays.stream(files).map(f -> f.equals("radio") ? "stream" : "file").toArray(String[]::new);
        host.handPlaylist(new Playlist.PlaylistBuilder("p", "p").expand(files, files, files, types).build());
    }

    /** A late permission result (the pending action dropped or lost). */
    private void granted(int requestCode) throws Exception {
        // Result 0 is PERMISSION_GRANTED.
        host.activity().onRequestPermissionsResult(requestCode, new String[] {WES}, new int[] {0});
        host.pump();
    }

    /** A late result from the settings screen, settings now writable. */
    private void settingsResult() throws Exception {
        // Settings are writable only while the result is handled, so later choices again meet the
        // write-settings dialog.
        host.setCanWriteSettings(true);
        // Code 50 matches the settings request; result code 0 and a null intent carry no answer of
        // their own.
        host.activity().onActivityResult(50, 0, null);
        host.pump();
        host.setCanWriteSettings(false);
    }

    private void assertToast(int res, Object... args) {
        // Formats the expected text with args, then resets so the next check cannot see an old
        // toast.
        assertEquals(host.app.getString(res, args), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private AlertDialog dialog() {
        // The latest dialog Robolectric saw, whether or not it is still showing; callers treat it
        // as an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertMessage(int res) {
        assertEquals(host.app.getString(res), shadowOf(dialog()).getMessage().toString());
    }

    private void click(int button) throws Exception {
        // Clicks, then has Host pump so that work posted by the click has run before the next
        // assertion.
        dialog().getButton(button).performClick();
        host.pump();
    }

    private static String text(Cursor row, String... columns) {
        // Joins the columns' string values with spaces, throwing on an unknown column name.
        return Arrays.stream(columns).map(c -> row.getString(row.getColumnIndexOrThrow(c))).collect(Collectors.joining(" "));
    }
}
