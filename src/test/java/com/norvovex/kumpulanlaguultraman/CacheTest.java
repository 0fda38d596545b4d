/*
 * Runs each cache scenario on all three screens in turn, acting on the url row, which is the
 * second row of each list. Opening a screen waits for its rows, and actions are chosen by
 * context-menu group id. A receiver registered in setUp records the cache service's ERROR and
 * DELETED broadcasts in heard. Several tests write the index file directly as tab-separated fields
 * after each url. restartCache replaces the service to check what survives a restart.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache as the three screens use it: download, play, cancel, delete, rewind, merge, sync. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The suppression is needed because an array of a generic class type can only be made raw.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio620745.class, Audio620768.class, Audio620770.class};
    /**
     * One url per screen, in SCREENS order, used for the index entries the tests write.
     */
    private static final String[] URLS = {"http://localhost:8765/audio/bright_tone.ogg",
            "http://localhost:8765/audio/calm_tone.ogg", "http://localhost:8765/audio/high_tone.ogg"};
    private static final String INDEX = "audio_cache.dat";
    private AppHost host;
    private AudioCacheService cache;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        cache = host.cache;
        // Every test starts with Wi-Fi reported on; only syncResetsStaleEntries switches it off.
        wifi(true);
        IntentFilter filter = new IntentFilter("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.ERROR");
        filter.addAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.DELETED");
        // An intent's categories must all appear in the filter, so this also lets through
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILE");
                String message = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
                // replaceAll keeps only the part of the action after its last dot. For example, an
                // ERROR with file F and message M is recorded as "ERROR F: M", and a DELETED with
                // neither is just "DELETED".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (file != null ? " " + file : "")
                        + (message != null ? ": " + message : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either way the network is connected; only its type changes between Wi-Fi and mobile.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
        host.pump();
        // Waits for 3 rows on Audio620768 and 6 on the other screens; await returns quietly if
        // they never appear.
        host.await(() -> AppHost.rows(controller.get()).size() == (controller.get() instanceof Audio620768 ? 3 : 6));
        return controller;
    }

    private static AudioItem urlRow(Activity screen) {
        // Position 1 is the row that every cache action in these tests works on.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
    }

    private static ContextMenuBuilder rowMenu(Activity screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnRowContextMenuListener) screen).onCreateRowContextMenu(menu, 1);
        return menu;
    }

    /** The cache actions the url row's context menu offers. */
    private static List<Integer> groups(Activity screen) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : rowMenu(screen).getVisibleItems()) {
            // Only ids above 10 are kept, since the cache actions the tests select use ids 11 to
            // 19.
            if (item.getGroupId() > 10) {
                groups.add(item.getGroupId());
            }
        }
        return groups;
    }

    /** Selects the url row's cache action; nothing it started has run yet. */
    private static void select(Activity screen, int group) {
        for (MenuItem item : rowMenu(screen).getVisibleItems()) {
            if (item.getGroupId() == group) {
                // The menu is rebuilt on each call, so the item matches the row's cache state at
                // that moment.
                screen.onContextItemSelected(item);
                return;
            }
        }
        // The message lists the groups that were offered, which shows the state the row was in.
        throw new AssertionError("no group " + group + " in " + groups(screen));
    }

    private void until(Callable<Boolean> condition) throws Exception {
        host.await(condition);
        // await gives up silently after its time limit, so the condition is checked once more to
        // fail the test here.
        assertTrue(condition.call());
    }

    private Callable<Boolean> status(String uri, CacheItem.CacheStatus status) {
        // Reads the live item on every call, so the condition follows status changes while await
        // pumps.
        return () -> cache.getItem(uri).status == status;
    }

    private void download(Activity screen) throws Exception {
        String uri = urlRow(screen).uri;
        // Group 12 starts the download. Pumping runs the service work it queued, and the wait
        // covers the transfer on a background thread.
        select(screen, 12);
        host.pump();
        until(() -> cache.isDownloaded(uri));
    }

    private String index() throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(INDEX).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes an index file with one line per url: the url, then entry. */
    private void writeIndex(String name, String entry, String... urls) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String url : urls) {
            lines.add(url + entry);
        }
        Files.write(host.app.getFileStreamPath(name).toPath(), lines);
    }

    /** Ends the cache service and its index registry (as a new process would), and binds and runs a new one. */
    private void restartCache() {
        // Pumps after onDestroy so work the old service posts while stopping runs before its
        // registry entry is dropped.
        cache.onDestroy();
        host.pump();
        AudioCacheService.registerMap(INDEX, null);
        // host.cache is updated as well, so pump sends later start requests to the new instance.
        cache = host.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent intent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.START", null, host.app, AudioCacheService.class);
        // Only the START binding is replaced, using the same intent shape that AppHost uses.
        host.shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(host.app, AudioCacheService.class), cache.onBind(intent));
    }

    @Test
    public void aDownloadIsKeptAcrossARestartUntilDeleted() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            String uri = urlRow(controller.get()).uri;
            // A row that is not yet downloaded offers 11 and 12 among its cache actions.
            assertTrue(groups(controller.get()).containsAll(asList(11, 12)));
            download(controller.get());
            File copy = new File(cache.getLocalPath(uri));
            // The copy must match the served file byte for byte, found in stubs/media by the url's
            // last path segment.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media", uri.substring(uri.lastIndexOf('/') + 1))),
                    Files.readAllBytes(copy.toPath()));
            // Once the download ends, the index holds the url followed by DOWNLOADED and 1 as
            // tab-separated fields.
            assertTrue(index(), index().contains(uri + "\tDOWNLOADED\t1\t"));
            // a copy already there is not fetched again, and no download notification stays
            assertTrue(cache.enqueueDownload(uri));
            assertTrue(shadowOf(cache).isForegroundStopped());
            // a save naming another index leaves it alone
            host.app.startService(new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.SAVE_CACHE", null, host.app,
                    AudioCacheService.class).putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", "other.dat"));
            host.pump();
            assertFalse(host.app.getFileStreamPath("other.dat").exists());
            controller.pause().stop().destroy();

            // After the restart, the new service knows only what the index file kept.
            restartCache();
            controller = open(screen);
            Activity activity = controller.get();
            assertTrue(cache.isDownloaded(uri));
            // A downloaded row offers exactly 14 and 19; 19 deletes the copy.
            assertEquals(asList(14, 19), groups(activity));
            select(activity, 19);
            // Deletion finishes in the background, so the test waits for both the file and the
            // flag.
            until(() -> !copy.exists() && !cache.isDownloaded(uri));
            assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
            // Once deleted, the item is READY again and the download actions 11 and 12 come back
            // beside 14.
            assertEquals(asList(11, 12, 14), groups(activity));
            assertTrue(heard.contains("DELETED"));
            controller.pause().stop().destroy();
            host.pump();
            // The file is checked only after the screen is destroyed and a pump has run, which is
            // when the updated index has been written.
            assertFalse(index(), index().contains(uri + "\tDOWNLOADED"));
        }
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillMarksItsEntry() throws Exception {
        Activity activity = open(Audio620768.class).get();
        String uri = urlRow(activity).uri;
        download(activity);
        // The map is taken from the registry before onDestroy so it can still be reached
        // afterwards.
        AudioCacheMap map = AudioCacheService.findMap(INDEX);
        assertTrue(cache.deleteCached(uri));
        // deleteCached has returned but the deletion may still be running; the service stops at
        // once, and the entry must still become not downloaded.
        cache.onDestroy();
        until(() -> !map.isDownloaded(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            AudioItem row = urlRow(activity);
            // from the second screen on, the service still holds the screen before's playlist
            select(activity, 11);
            // Playback must come from the cached copy: the service is playing the url row and is
            // not streaming.
            until(() -> host.audio.isPlaying() && row.uri.equals(host.audio.getCurrentItem().uri) && !host.audio.isStreaming());
            assertTrue(cache.isDownloaded(row.uri));
            assertEquals(row.title, AppHost.text(activity, R.id.track_title));
            // Group 17 is selected and pumped before the screen finishes, which leaves the service
            // in the state the next screen starts from.
            select(activity, 17);
            host.pump();
            activity.finish();
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            // Swapping the row's uri for STREAM makes the download target that url; the test
            // relies on it still running when 13 is selected.
            urlRow(activity).uri = AppHost.STREAM;
            select(activity, 12);
            // The request is taken off the queue before any pump. pump would run it to the end in
            // one go, so here FileDownloader is started by hand and can be cancelled mid-transfer.
            Intent request = host.shadowApp.getNextStartedService();
            assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
            until(status(AppHost.STREAM, CacheItem.CacheStatus.DOWNLOADING));
            assertTrue(groups(activity).contains(13));
            assertFalse(groups(activity).contains(12));
            select(activity, 13);
            // The cancel request that selecting 13 queued goes to the same running downloader,
            // with start id 2.
            downloader.get().onStartCommand(host.shadowApp.getNextStartedService(), 0, 2);
            until(status(AppHost.STREAM, CacheItem.CacheStatus.CANCELLED));
            downloader.destroy();
            String copy = cache.getLocalPath(AppHost.STREAM);
            // Neither the finished copy nor its .part file may remain.
            assertFalse(new File(copy).exists() || new File(copy + ".part").exists());
            assertTrue(groups(activity).containsAll(asList(11, 12)));
            activity.finish();
        }
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            String missing = "http://localhost:8765/audio/missing.ogg";
            urlRow(activity).uri = missing;
            heard.clear();
            select(activity, 12);
            host.pump();
            until(status(missing, CacheItem.CacheStatus.ERROR));
            // heard was cleared just before, so the error is the only broadcast; its message names
            // the file by its last path segment.
            assertEquals(asList("ERROR " + missing + ": Unable to download missing.ogg"), heard);
            assertFalse(new File(cache.getLocalPath(missing)).exists());
            assertTrue(groups(activity).containsAll(asList(11, 12)));
            activity.finish();
        }
    }

    @Test
    public void rewindResetsTheStoredAndThePlayingPosition() throws Exception {
        // Each url gets a line of the form url, NONE, 0, 1500, 0 and an empty last field,
        // tab-separated; the 1500 is what getItem reads as progress.
        writeIndex(INDEX, "\tNONE\t0\t1500\t0\t", URLS);
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = open(SCREENS[i]).get();
            assertEquals(1500, cache.getItem(URLS[i]).progress);
            // Group 18 rewinds: the stored progress drops to 0 at once, without pumping, and 18 is
            // then no longer offered.
            select(activity, 18);
            assertEquals(0, cache.getItem(URLS[i]).progress);
            assertFalse(groups(activity).contains(18));

            select(activity, 14);
            host.pump();
            // Advancing the main looper's clock by 1500 ms moves playback forward; the check
            // allows a margin down to 1000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(host.audio.getCurrentPosition() >= 1000);
            select(activity, 18);
            host.pump();
            // Rewinding during playback also sets the player back, to under 500 ms.
            assertTrue(host.audio.getCurrentPosition() < 500);
            select(activity, 17);
            host.pump();
            activity.finish();
        }
    }

    @Test
    public void aScreensOldIndexIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // Each screen's old index is named after its class, e.g. Audio620745_cache.dat.
            String legacy = SCREENS[i].getSimpleName() + "_cache.dat";
            File copy = new File(host.app.getCacheDir(), "audio/old_" + i + ".ogg");
            copy.getParentFile().mkdirs();
            Files.write(copy.toPath(), new byte[]{1});
            // The old index lists a one-byte file in the cache's audio folder by its bare file
            // name.
            writeIndex(legacy, "\tDOWNLOADED\t1\t0\t0\t" + copy.getName(), URLS[i]);
            File legacyFile = host.app.getFileStreamPath(legacy);
            Activity activity = open(SCREENS[i]).get();
            // The merge runs when the screen opens and ends by deleting the old file.
            until(() -> !legacyFile.exists());
            assertTrue(cache.isDownloaded(URLS[i]));
            // The bare file name resolves to the copy's full path under the cache's audio folder.
            assertEquals(copy.getAbsolutePath(), cache.getLocalPath(URLS[i]));
            assertTrue(groups(activity).contains(19));
            activity.finish();
            restartCache();
            // After restartCache, the shared index keeps the merged line as written, file name
            // included.
            assertTrue(index(), index().contains(URLS[i] + "\tDOWNLOADED\t1\t0\t0\t" + copy.getName()));
        }
    }

    /** Waits for the AsyncTasks started so far (the cache sync among them) to finish their work. */
    private void settleTasks() throws Exception {
        host.pump();
        AtomicBoolean done = new AtomicBoolean();
        // AsyncTask's serial executor runs tasks one after another, so this marker runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        until(done::get);
    }

    @Test
    public void syncResetsStaleEntries() throws Exception {
        // Every url starts marked PLAYING with a file that doesn't exist.
        writeIndex(INDEX, "\tPLAYING\t1\t0\t0\tgone.ogg", URLS);
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = open(SCREENS[i]);
            // Restarting the screen runs the sync, which must turn the stale PLAYING entry into
            // STOPPED and leave it unpinned.
            controller.pause().stop().restart().resume();
            host.pump();
            until(status(URLS[i], CacheItem.CacheStatus.STOPPED));
            assertFalse(cache.getItem(URLS[i]).pinned);

            download(controller.get());
            wifi(false);
            controller.pause().stop().restart().resume();
            settleTasks();
            // After a restart with Wi-Fi off, the download is still there on every screen except
            // Audio620770.
            assertEquals(SCREENS[i] != Audio620770.class, cache.isDownloaded(URLS[i]));
            wifi(true);
            controller.pause().stop().destroy();
        }
    }
}
