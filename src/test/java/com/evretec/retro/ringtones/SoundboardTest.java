/*
 * Checks that the launched screen lists the tracks in the order of the track titles resource, and
 * runs SoundboardLauncher's step script, checking parts of the printed output. The output is split
 * on "\n-- ", so element 0 is the start screen and element k is the printout after step k. For
 * example, steps[3] follows "context 6 0", which shows row 0's info, and steps[9] follows the
 * second hold, which shows the storage explanation dialog.
 */
package com.evretec.retro.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    @Test
    public void opensFromTheLauncherWithTheSoundsInOrder() throws Exception {
        Host host = new Host();
        host.launch();

        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio154695_track_titles)), host.rows());
    }

    @Test
    public void startShowsDialogsAsAndroidDoesAndAnswersThem() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        SoundboardLauncher.run("context 6 2;button ok;context 6 0;button ok;hold 1 Set as alarm sound;button ok;"
                + "allow;deny;hold 1 Set as alarm sound;button ok;allow", new PrintStream(printed, true, "UTF-8"));
        String[] steps = printed.toString("UTF-8").split("\\n-- ");
        // Group 6 is the track-info item, so step 3 shows the dialog for row 0.
        assertTrue(steps[3], steps[3].contains("[Old Phone Ring]"));
        assertTrue(steps[6], steps[6].contains("(asks) " + Settings.ACTION_MANAGE_WRITE_SETTINGS));
        assertTrue(steps[9], steps[9].contains(
                "[" + RuntimeEnvironment.getApplication().getString(R.string.file_save_permission_request) + "]"));
        assertTrue(steps[11], steps[11].contains("(default sound " + RingtoneManager.TYPE_ALARM + ")"));
    }
}
