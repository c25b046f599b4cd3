package com.evretec.retro.ringtones;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does the host's part that Robolectric leaves to whoever runs the app, as Android would: opens
 * the launcher activity, creates and binds the services the screen asks for, hands each started
 * service its intent, runs background work, mounts shared storage, reports a connected network,
 * gives MediaPlayer each sound's duration and shows managed dialogs as Android does
 * (FrameworkDialogs, named in robolectric.properties). Used by the start and by the tests.
 */
final class Host {
    /** The duration MediaPlayer gives a sound that is not bundled. */
    static final int REMOTE_DURATION_MS = 2000;

    /** Robolectric's showDialog prepares a dialog only when it creates it and keeps no managed dialogs
     * for a restart; Android prepares it at each show and restores it: this hands those to Android. */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        /**
         * The Activity the shadow stands for.
         */
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A direct reflector calls Activity's own method, skipping this shadow, so Android's
            // managed dialog code runs.
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }

        @ForType(value = Activity.class, direct = true)
        interface Dialogs {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks wait here until runAll, so a test decides when background work happens.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * One instance per component, so binds and starts reach the same service.
     */
    final Map<ComponentName, Service> services = new HashMap<>();
    final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * Must equal the screen's bind intent under filterEquals (action, data, type, class,
     * categories; extras ignored), or startServices would start it.
     */
    final Intent bindAudio = new Intent("com.evretec.retro.ringtones.soundboard.action.START", null, app,
            SoundboardService.class);
    final Intent bindCache = new Intent(app, AudioCacheService.class);
    ActivityController<Audio154695> controller;
    private int startId;

    Host() throws Exception {
        // A new process: no playlist or cache map is left from an earlier run in this JVM.
        Audio154695_PlaylistManager.setLastPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio154695_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setOnline(true);
        // Each bundled asset becomes "asset@<offset>", so the durations below can be keyed per
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getResources().getStringArray(R.array.Audio154695_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(name);
                 InputStream in = app.getAssets().open(name);
                 AudioInputStream audio = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(in))) {
                AudioFormat format = audio.getFormat();
                durations.put(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        (int) (1000L * audio.getFrameLength() / (long) format.getFrameRate()));
            }
        }
        // Any source not found among the assets gets REMOTE_DURATION_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durations.getOrDefault(source, REMOTE_DURATION_MS), 0));
    }

    /** Whether the app may write system settings, as the user sets it on the system's settings screen. */
    void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Opens the app's launcher activity as the launcher does, and lets it settle. */
    void launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Service audio = service(new ComponentName(app, SoundboardService.class));
        Service cache = service(new ComponentName(app, AudioCacheService.class));
        // The binders are registered before the activity starts, so its bindService calls connect
        // to these instances.
        shadowOf(app).setComponentNameAndServiceForBindService(bindAudio.getComponent(), audio.onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.onBind(bindCache));
        controller = Robolectric.buildActivity(Audio154695.class, launch).setup();
        pump();
    }

    /** The screen as it is now: a restart replaces it. */
    Audio154695 activity() {
        return controller.get();
    }

    /** The sound player the screen binds. */
    AudioService player() throws Exception {
        return service(new ComponentName(app, SoundboardService.class));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(ComponentName component) throws Exception {
        Service service = services.get(component);
        if (service == null) {
            // Created once, with only onCreate run; onStartCommand comes from startServices.
            service = Robolectric.buildService((Class<S>) Class.forName(component.getClassName())).create().get();
            services.put(component, service);
        }
        return (S) service;
    }

    /**
     * Runs everything the app has set going until it is quiet: the main thread's queue, started
     * services (each handed its intent), the services' worker threads and background tasks.
     */
    void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean worked = true;
        // Loops until a full round does no work, since any step can post work for the others.
        while (worked) {
            main.idle();
            worked = background.runAll() > 0;
            worked |= startServices();
            idleWorkers();
            // A worker may have posted to the main thread after the idle above.
            worked |= !main.isIdle();
        }
    }

    /** Lets the services' worker threads finish what they were handed. */
    void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of finished threads are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Hands each started service its intent; true when there was one. */
    boolean startServices() throws Exception {
        boolean started = false;
        // Drains all queued starts. Any intent counts as work, even a skipped bind.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            // Robolectric records a bind as a start too; Android starts nothing for a bind.
            if (!intent.filterEquals(bindAudio) && !intent.filterEquals(bindCache)) {
                // startId counts up from 1 for every intent handed over.
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
        return started;
    }

    /** Lets time pass on the main thread's clock, as sounds play, then settles. */
    void advance(long millis) throws Exception {
        // Time moves in 100 ms steps, so 250 ms runs three steps: 300 ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
        }
    }

    /** Long-presses a row and picks the item of that title from the context menu it opens. */
    void chooseFromContextMenu(int index, String title) throws Exception {
        row(index).performLongClick();
        pump();
        int item = contextMenuTitles().indexOf(title);
        // The title must match the shown item text exactly.
        if (item < 0) {
            throw new AssertionError("No context menu item " + title);
        }
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, list.getAdapter().getItemId(item));
        pump();
    }

    /** The titles of the shown context menu. */
    List<String> contextMenuTitles() {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItem(i)));
        }
        return titles;
    }

    /** Hands the screen the item of context menu group G for a row, as the framework does. */
    void selectContextItem(int group, int row) {
        // The row becomes the item id; the group selects the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity().onContextItemSelected(item);
    }

    /** The playlist manager hands the screen a playlist, as after a load. */
    void handPlaylist(Playlist playlist) throws Exception {
        // Set before the broadcast, so the receiver finds the playlist.
        Audio154695_PlaylistManager.setLastPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.evretec.retro.ringtones.Audio154695.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        pump();
    }

    /**
     * The user's answer to what the screen asked of the system, delivered as the system delivers
     * it: a permission request (once one is denied, Android has the app show its rationale before
     * the next), or the settings screen that lets the app write system settings.
     */
    void answerPermissionRequest(boolean allow) throws Exception {
        Intent request = shadowOf(activity()).getNextStartedActivity();
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.getAction())) {
            setCanWriteSettings(allow);
            // This screen always returns RESULT_CANCELED; the app reads the setting itself.
            shadowOf(activity()).receiveResult(request, Activity.RESULT_CANCELED, null);
            pump();
            return;
        }
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        for (String name : names) {
            if (allow) {
                shadowOf(app).grantPermissions(name);
            } else {
                // After a denial, the next request shows the rationale first, as on Android.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
            }
        }
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        pump();
    }

    TextView row(int index) {
        // Counts only laid-out children, so an index is a visible position.
        return (TextView) activity().recyclerView.getChildAt(index);
    }

    /** The texts of the list's rows. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity().recyclerView.getChildCount(); i++) {
            rows.add(row(i).getText().toString());
        }
        return rows;
    }

    /** The screen as text: the title, each row of the list (the current one marked), the buttons
     * and the status line. */
    String screen() {
        Audio154695 activity = activity();
        StringBuilder text = new StringBuilder("== " + activity.getTitle() + " ==\n");
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            text.append(row(i).isActivated() ? " > " : "   ").append(row(i).getText()).append('\n');
        }
        appendButtons(text, (ViewGroup) activity.findViewById(android.R.id.content));
        text.append("\n").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.track_title)).getText());
        return text.append('\n').toString();
    }

    private static void appendButtons(StringBuilder text, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                text.append('[').append(((Button) child).getText()).append("] ");
            } else if (child instanceof ViewGroup && !(child instanceof ListView)) {
                appendButtons(text, (ViewGroup) child);
            }
        }
    }
}
