package com.evretec.retro.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;

/**
 * The app's start: not a test, but run by the test runner because Robolectric is the Android
 * host. Opens the soundboard as the launcher does and prints the screen as text. The system
 * property "steps" lists what a user does next, separated by ";", and the screen is printed after
 * each: "tap N" (a row), "press ID" (a button: play, pause, stop, prev, next, indicator_repeat),
 * "hold N TITLE" (long press on row N, then the context menu item of that title), "allow" or "deny"
 * (the answer to a permission request or to the settings screen), "button LABEL" (the shown
 * dialog's button of that label, such as ok or cancel), "menu ID" (an options menu item, such as
 * stop or repeat_mode_all), "context G N" (the item of context menu group G for row N, as the
 * framework hands it to the screen) and "wait MS" (time passes). The app starts as a new install:
 * it may not write system settings until the user allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardLauncher {
    @Test
    public void start() throws Exception {
        // With no steps property, only the opening screen is printed.
        run(System.getProperty("steps", ""), System.out);
    }

    static void run(String steps, PrintStream out) throws Exception {
        Host host = new Host();
        // Must be set before launch so the screen starts as a new install that may not write
        // settings.
        host.setCanWriteSettings(false);
        host.launch();
        out.println(host.screen());
        for (String step : steps.split(";")) {
            // The limit of 3 keeps a menu title with spaces whole, as in "hold 1 Set as alarm
            // sound" (words[2] = "Set as alarm sound").
            String[] words = step.trim().split(" ", 3);
            // Blank steps, from a trailing ";" or an empty property ("".split gives [""]), are
            // skipped and print nothing.
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "tap":
                    host.row(Integer.parseInt(words[1])).performClick();
                    break;
                case "press":
                    host.activity().findViewById(id(host, words[1])).performClick();
                    break;
                case "hold":
                    host.chooseFromContextMenu(Integer.parseInt(words[1]), words[2]);
                    break;
                case "allow":
                case "deny":
                    host.answerPermissionRequest(words[0].equals("allow"));
                    break;
                case "button":
                    AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
                    // Labels compare ignoring case, so "ok" finds OK; a label that matches no
                    // button clicks nothing.
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                            AlertDialog.BUTTON_NEUTRAL}) {
                        if (shown.getButton(which).getText().toString().equalsIgnoreCase(words[1])) {
                            shown.getButton(which).performClick();
                        }
                    }
                    break;
                case "context":
                    host.selectContextItem(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "menu":
                    shadowOf(host.activity()).clickMenuItem(id(host, words[1]));
                    break;
                case "wait":
                    host.advance(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            // Pumping first lets posted work settle, so the printout shows its outcome.
            host.pump();
            out.println("-- " + step.trim() + " --");
            if (ShadowToast.getLatestToast() != null) {
                out.println("(toast) " + ShadowToast.getTextOfLatestToast());
                // Reset so each toast is printed once only, after the step that raised it.
                ShadowToast.reset();
            }
            out.println(host.screen());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog still showing is printed; a dismissed latest dialog is skipped.
            if (dialog != null && dialog.isShowing()) {
                out.println("(dialog) " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
            }
            // Only a share is taken off the queue; other started intents are peeked and stay
            // queued.
            Intent sent = shadowOf(host.activity()).peekNextStartedActivity();
            if (sent != null && Intent.ACTION_SEND.equals(sent.getAction())) {
                out.println("(shares) " + shadowOf(host.activity()).getNextStartedActivity()
                        .getStringExtra(Intent.EXTRA_TEXT));
            } else if (sent != null) {
                // A permission request carries the permission names; any other intent, such as the
                // settings screen, prints as action and data.
                String[] names = sent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                out.println("(asks) " + (names != null ? String.join(", ", names) : sent.getAction() + " " + sent.getData()));
            }
            AudioService player = host.player();
            out.println("(player) " + (player.isPlaying() ? "playing " : player.isPaused() ? "paused " : "stopped ")
                    + player.getNowPlayingText());
            // A default sound prints only once one is set, keyed by its RingtoneManager type
            // number.
            for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_ALARM}) {
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
                if (sound != null) {
                    out.println("(default sound " + type + ") " + sound);
                }
            }
        }
    }

    /**
     * Depth-first walk that collects each shown, non-empty text in brackets, in view order.
     */
    private static StringBuilder texts(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            text.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return text;
    }

    private static int id(Host host, String name) {
        // The name is an R.id name such as play or stop.
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }
}
