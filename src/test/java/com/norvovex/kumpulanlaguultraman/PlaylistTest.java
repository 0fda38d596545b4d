/*
 * Tests each screen's playlist under a parameterized Robolectric runner, with every test run once
 * per screen class name. The screen's PlaylistManager IntentService is driven directly through
 * reflection to cover loading, expanding, saving, cancelling and errors. Its per-screen broadcasts
 * are recorded as short labels in events. Further tests check the saved JSON file, the refresh
 * spinner, the shuffle and repeat indicators and menus, the list scroll position, and the row
 * icons and long press. Every screen opened is tracked in opened, so tearDown can close what a
 * test left alive.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each screen's playlist: built, loaded, expanded, saved; refresh; play modes; list position; rows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PKG = "com.norvovex.kumpulanlaguultraman.";
    /**
     * Prefix for the manager's extras, such as STATUS, FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /**
     * The names are resolved with Class.forName and also used to build R.array field names and
     * broadcast actions.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{"Audio620745"}, new Object[]{"Audio620768"}, new Object[]{"Audio620770"});
    }

    private final String name;
    private final boolean expandable;
    private AppHost host;
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The regex removes everything up to the last dot plus an optional PLAYLIST_. For
            // example, "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "NOT_LOADED NOT_FOUND", and "...broadcast.ERROR" becomes "ERROR" followed by its
            // status.
            events.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status == null ? "" : " " + status));
        }
    };
    /**
     * Every controller from open is kept here; close skips any already destroyed, so tests may
     * close screens themselves.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public PlaylistTest(String name) {
        this.name = name;
        // Audio620768 has only its three own rows and no later rows, so it never expands and has
        // no refresh item.
        expandable = !name.equals("Audio620768");
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            // Action names are per screen: PKG + name + ".PlaylistManager.broadcast." + action.
            filter.addAction(PKG + name + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : opened) {
            close(screen);
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.tearDown();
    }

    @Test
    public void theScreenBuildsOrExpandsSavesAndLoadsBackItsPlaylist() throws Exception {
        // A non-expandable screen only saves, and its saved row 1 must carry track_files[1] as its
        // uri.
        close(open());
        if (!expandable) {
            assertEquals(Arrays.asList("SAVED"), events);
            assertEquals(array("track_files")[1], load().getItem(1).uri);
            return;
        }
        // The first open finds no saved file, expands, then saves twice before close; the fifth
        // row's uri must then be the saved calm_tone source.
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED", "SAVED"), events);
        assertEquals("http://localhost:8765/audio/calm_tone.ogg", load().getItem(4).uri);

        events.clear();
        close(open());
        // Reopening loads the saved file instead of expanding again.
        assertEquals(Arrays.asList("LOADED", "SAVED", "SAVED"), events);
        // age moves the saved timestamp two days back, so the next open reports STALE and expands
        // anew.
        age(2 * 86400000L);
        events.clear();
        open();
        assertEquals(Arrays.asList("NOT_LOADED STALE", "EXPANDED", "SAVED"), events);
    }

    @Test
    public void theManagerLoadsExpandsSavesAndCancelsAsWritten() throws Exception {
        run(request("LOAD"));
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.name = name + "/playlist";
        setCurrent(template.build());
        Intent expand = request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each array name maps to a resource id, for example "FILES" becomes "track_files" and
            // "TRACK_TYPES" becomes "track_types", since the replace drops the doubled prefix.
            expand.putExtra(EXTRA + array + "_RES_ID", id("track_" + array.toLowerCase().replace("track_", "")));
        }
        run(expand);
        Playlist saved = load();
        assertEquals(rows().size(), saved.size());
        assertEquals(rows().get(saved.size() - 1), saved.getItem(saved.size() - 1).title);
        // The fresh file gives LOADED. After aging an hour, a 60000 ms limit gives NOT_LOADED
        // STALE, while a limit of 0 is expected to give LOADED, as the event list below requires.
        run(request("LOAD"));
        age(3600000L);
        run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

        Playlist current = template.build();
        setCurrent(current);
        for (Intent job : new Intent[]{request("LOAD"), expand}) {
            // CANCEL is delivered through onStartCommand before the queued job runs. Each job must
            // then report ERROR with a CANCELLED status and leave the current playlist as the same
            // object.
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(manager(), job).create();
            manager.get().onStartCommand(request("CANCEL"), 0, 1);
            manager.handleIntent();
        }
        host.pump();
        assertSame(current, current());

        // With no current playlist, EXPAND and SAVE report errors. A file holding only "{" makes
        // LOAD report NOT_LOADED ERROR_LOADING, and an empty FILENAME gives ERROR ERROR_LOADING,
        // which is also the stored status.
        setCurrent(null);
        run(expand);
        run(request("SAVE"));
        Files.write(file().toPath(), "{".getBytes("UTF-8"));
        run(request("LOAD"));
        run(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED", "LOADED", "NOT_LOADED STALE", "LOADED",
                "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.subList(0, 8));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "NOT_LOADED ERROR_LOADING",
                "ERROR ERROR_LOADING"), events.subList(events.size() - 4, events.size()));
        assertEquals("ERROR_LOADING", status());

        setCurrent(template.build());
        run(expand);
        host.audio.setPlaylist(current());
        // The service starts playing index 0 of the expanded playlist; once a fresh template is
        // expanded, the new current playlist must report Playing.
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra(PKG + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        setCurrent(template.build());
        run(expand);
        // the service plays the playlist expanded again, so the new one reports that
        assertEquals(AudioService.PlaybackState.Playing, current().playbackState);
    }

    @Test
    public void refreshSpinsUntilTheExpansionEndsOrFails() throws Exception {
        Activity screen = open().get();
        Menu menu = menu(screen);
        if (!expandable) {
            // A non-expandable screen offers no refresh item.
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // While refresh is running, the item's action view stays expanded. On the second pass the
        // current playlist is cleared before pumping, so expansion fails, the status becomes
        // ERROR_EXPANDING, and the spinner collapses.
        for (String end : new String[]{"SAVED", "ERROR_EXPANDING"}) {
            screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
            assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
            if (end.startsWith("ERROR")) {
                setCurrent(null);
            }
            host.pump();
            assertEquals(end, status());
            assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        }
    }

    @Test
    public void shuffleAndRepeatAreSetFromButtonAndMenuAndKeptWhenRecreated() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity screen = controller.get();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's tint before any click is taken as the "off" tint.
        ColorFilter off = tint(screen, R.id.indicator_shuffle);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = tint(screen, R.id.indicator_shuffle);
        assertNotEquals(off, on);
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // One click on repeat selects single-track repeat, shown by the repeat-one drawable and
        // the service's ONE_TRACK mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_off));
        assertEquals(off, tint(screen, R.id.indicator_shuffle));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_all));
        assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        // After recreate, both indicators must carry the "on" tint, and the menu's check marks
        // must still match the modes set before.
        screen = controller.recreate().get();
        host.pump();
        assertEquals(on, tint(screen, R.id.indicator_shuffle));
        assertEquals(on, tint(screen, R.id.indicator_repeat));
        assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void listPositionIsKeptAcrossPauseAndGotoCurrentTrackScrollsToIt() throws Exception {
        ActivityController<? extends Activity> screen = open();
        rows(screen.get()).scrollToPositionWithOffset(1, 0);
        host.pump();
        close(screen);
        Activity activity = open().get();
        // A scroll offset saved while paused must come back when the screen is opened again.
        assertEquals(1, rows(activity).findFirstCompletelyVisibleItemPosition());

        if (!name.equals("Audio620745")) { // that one plays its first row on a fresh start
            activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track));
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        }
        int last = rows().size() - 1;
        ((PlaylistAdapter.OnRowClickListener) activity).onRowClick(last);
        rows(activity).scrollToPosition(0);
        host.pump();
        assertTrue(rows(activity).findLastCompletelyVisibleItemPosition() < last);
        // Clearing earlier toasts lets assertNull check only the goto action.
        ShadowToast.reset();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track));
        host.pump();
        assertEquals(last, rows(activity).findLastCompletelyVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rowsShowTheirTrackAndStateTapPlaysAndLongPressOpensTheContextMenu() throws Exception {
        Activity screen = open().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is at its top, so child 1 is row 1.
        TextView description = (TextView) list.getChildAt(1).findViewById(R.id.row_description);
        assertEquals(array("track_descriptions")[1], description.getText().toString());
        assertEquals(R.drawable.row_track, icon(list, 1));

        String title = array("track_titles")[1];
        list.getChildAt(1).performClick();
        host.await(() -> host.audio.isPlaying() && title.equals(host.audio.getCurrentItem().title));
        assertEquals(title, host.audio.getCurrentItem().title);
        assertEquals(R.drawable.row_playing, icon(list, 1));
        assertEquals(R.drawable.row_track, icon(list, 0));
        screen.findViewById(R.id.pause).performClick();
        host.await(() -> host.audio.isPaused());
        assertEquals(R.drawable.row_paused, icon(list, 1));

        // A long press must show an AlertDialog whose first entry is "Track info".
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    }

    private void assertChecked(Activity screen, int... ids) {
        // The menu is invalidated and pumped, so the checked states reflect the current modes
        // before they are read.
        screen.invalidateOptionsMenu();
        host.pump();
        for (int id : ids) {
            assertTrue(menu(screen).findItem(id).isChecked());
        }
    }

    private ActivityController<? extends Activity> open() throws Exception {
        // The controller is recorded before waiting, so tearDown can close it even if the row
        // check fails.
        Class<? extends Activity> cls = Class.forName(PKG + name).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen =
                Robolectric.buildActivity(cls, new Intent(host.app, cls)).setup();
        opened.add(screen);
        host.pump();
        // The wait ends once the row count matches; the full titles are then compared in order.
        host.await(() -> AppHost.rows(screen.get()).size() == rows().size());
        assertEquals(rows(), AppHost.rows(screen.get()));
        return screen;
    }

    private void close(ActivityController<? extends Activity> screen) {
        // Destroyed controllers are skipped, because tearDown calls close on every screen in
        // opened, including ones tests already closed.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
            host.pump();
        }
    }

    private static LinearLayoutManager rows(Activity screen) {
        return (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
    }

    private static ColorFilter tint(Activity screen, int button) {
        return ((ImageView) screen.findViewById(button)).getColorFilter();
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private int icon(RecyclerView list, int position) {
        host.pump();
        ImageView icon = (ImageView) list.getChildAt(position).findViewById(R.id.row_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private Class<? extends IntentService> manager() throws Exception {
        return Class.forName(PKG + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private Intent request(String action) throws Exception {
        // Every request is an explicit intent to this screen's manager, naming the playlist file
        // in the FILENAME extra.
        return new Intent(PKG + name + ".PlaylistManager.action." + action, null, host.app, manager())
                .putExtra(EXTRA + "FILENAME", file().getName());
    }

    private void run(Intent request) throws Exception {
        // Each request gets a fresh IntentService that handles it synchronously, then the host is
        // pumped.
        Robolectric.buildIntentService(manager(), request).create().handleIntent();
        host.pump();
    }

    private Playlist current() throws Exception {
        // getCurrentPlaylist and setCurrentPlaylist are static, so they are invoked with a null
        // target.
        return (Playlist) manager().getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private String status() {
        // The status is read from the manager's per-screen SharedPreferences and is null if never
        // written.
        return host.app.getSharedPreferences(PKG + name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The screen's own tracks (its podcast left out), then the stand-in feed's episodes. */
    private List<String> rows() throws Exception {
        // The first three titles come from the screen's track_titles array; an expandable screen
        // adds the three later titles.
        List<String> rows = new ArrayList<>(Arrays.asList(array("track_titles")).subList(0, 3));
        if (expandable) {
            rows.addAll(Arrays.asList("Bright Tone", "Calm Tone", "High Tone"));
        }
        return rows;
    }

    private int id(String array) throws Exception {
        // Looks up an R.array field such as "Audio620745_track_titles" by reflection.
        return R.array.class.getField(name + "_" + array).getInt(null);
    }

    private String[] array(String array) throws Exception {
        return host.app.getResources().getStringArray(id(array));
    }

    private File file() {
        return new File(host.app.getFilesDir(), name + "_playlist.json");
    }

    private Playlist load() throws Exception {
        // Reads the saved file back through PlaylistStore, the same way the app stores it,
        // independent of the manager.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, file().getName());
        return store.readPlaylist(host.app);
    }

    private void age(long millis) throws Exception {
        // Only the timestamp field is rewritten, to now minus millis; the rest of the JSON is kept
        // as it was.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
    }
}
