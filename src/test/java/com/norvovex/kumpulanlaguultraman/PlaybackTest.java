/*
 * Drives playback on all three screens, using AudioService's playback state and two local
 * broadcasts as the observable results. The actions are row taps, player-bar buttons, the seek
 * bar, the toolbar and row context menus, and a start extra. Every action is followed by advance,
 * which moves the main looper's clock and pumps the host, so timed callbacks and broadcasts have
 * run before anything is asserted. The receiver registered in setUp appends a short label to heard
 * for each broadcast. Each loop finishes its screen before opening the next; the service comes
 * from the AppHost built in setUp.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.norvovex.kumpulanlaguultraman.AudioService.PlaybackState.Paused;
import static com.norvovex.kumpulanlaguultraman.AudioService.PlaybackState.Playing;
import static com.norvovex.kumpulanlaguultraman.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: rows, the player bar, the menus and AudioService's broadcasts on the three screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{
            Audio620745.class, Audio620768.class, Audio620770.class};
    /**
     * The receiver cuts this prefix off the action, so heard holds "TRACK_CHANGED", or "ERROR"
     * followed by the message.
     */
    private static final String B = "com.norvovex.kumpulanlaguultraman.broadcast.";
    private AppHost host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(B + "TRACK_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
                // For example, an ERROR broadcast carrying "Unable to play X" is recorded as
                // "ERROR Unable to play X"; without the extra only the action name is stored.
                heard.add(intent.getAction().substring(B.length()) + (error != null ? " " + error : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        return settle(host.open(screen));
    }

    private Activity settle(final Activity activity) throws Exception {
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Audio620768 has three rows and the other screens six, the same counts
                // LauncherTest checks, so tests can index rows safely once this returns.
                return AppHost.rows(activity).size() == (activity instanceof Audio620768 ? 3 : 6);
            }
        });
        return activity;
    }

    private void advance(long ms) {
        // idleFor moves Robolectric's main-looper clock forward by ms and runs whatever falls due,
        // then host.pump is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private void tap(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The RecyclerView has no bound view holders until it is measured and laid out; the tall
        // exact size lets the tapped row be bound, so findViewHolderForAdapterPosition does not
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The 20 ms advance lets the service react before the caller asserts; the same step
        // follows click, menu and the row-menu overload.
        advance(20);
    }

    private void click(Activity screen, int id) {
        View button = screen.findViewById(id);
        // The visibility check makes a hidden play or pause button fail the test, since
        // performClick would still fire on a hidden view.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        advance(20);
    }

    private MenuItem rowMenu(Activity screen, int row, int group) {
        // A real ContextMenuBuilder is filled by the screen's own row context menu code for that
        // row. The first item whose group id matches is returned, or AssertionError is thrown if
        // none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnRowContextMenuListener) screen).onCreateRowContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }

    private String title(Activity screen) {
        return AppHost.text(screen, R.id.track_title);
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        advance(20);
    }

    private void rowMenu(Activity screen, int row, int group, AudioService.PlaybackState then) {
        // Selects the matched item as if the user picked it, then waits and checks the playback
        // state it should leave.
        screen.onContextItemSelected(rowMenu(screen, row, group));
        advance(20);
        assertEquals(then, state());
    }

    private static String shared(Activity activity) {
        // The intent is taken off the started-activity queue, so each call checks the next share
        // only.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AudioService.PlaybackState state() {
        return host.audio.getPlaybackState();
    }

    private int current() {
        return host.audio.getPlaylist().getCurrentIndex();
    }

    /** Lets the current track play to its end. */
    private void playOut() {
        // Tracks here last 3000 ms ("0:03" is asserted as the total). If the position is 1200,
        // this advances 1820 ms, which is 20 ms past the end. A negative position counts as 0,
        // giving 3020 ms.
        advance(3000 - Math.max(host.audio.getCurrentPosition(), 0) + 20);
    }

    @Test
    public void rowTapPlaysAndThePlayerBarFollows() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            List<String> rows = AppHost.rows(activity);
            tap(activity, 1);
            assertEquals(Playing, state());
            assertTrue(host.audio.isStreaming());
            assertEquals(rows.get(1), title(activity));
            // The total of 3000 ms is shown as "0:03", which playOut relies on.
            assertEquals("0:03", AppHost.text(activity, R.id.time_total));
            Notification note = shadowOf(host.audio).getLastForegroundNotification();
            // The foreground notification's content intent must reopen this same screen and flag
            // that it came from the notification.
            Intent open = shadowOf(note.contentIntent).getSavedIntent();
            assertEquals(screen.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));

            click(activity, R.id.pause);
            assertEquals(Paused, state());
            View time = activity.findViewById(R.id.time_current);
            List<Integer> seen = new ArrayList<>();
            // While paused, the current-time label blinks; two samples 500 ms apart must see it
            // both VISIBLE and INVISIBLE.
            for (int i = 0; i < 2; i++) {
                advance(500);
                seen.add(time.getVisibility());
            }
            assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
            click(activity, R.id.play);
            assertEquals(Playing, state());
            assertEquals(View.VISIBLE, time.getVisibility());

            // From row 1, next gives row 2. The three prev clicks then go 1, 0 and wrap to the
            // last row, so prev wraps from the first row to the last.
            click(activity, R.id.next);
            assertEquals(2, current());
            assertEquals(rows.get(2), title(activity));
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.prev);
            }
            assertEquals(rows.size() - 1, current());
            assertEquals(rows.get(rows.size() - 1), title(activity));

            tap(activity, 0);
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calling the listener with fromUser true acts like a drag to 2100 ms. The position
            // must reach at least 2100, the label must show "0:02", and the bar must sit within 50
            // of 2100.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2100, true);
            advance(20);
            assertTrue(host.audio.getCurrentPosition() >= 2100);
            assertEquals("0:02", AppHost.text(activity, R.id.time_current));
            assertEquals(2100, bar.getProgress(), 50);

            menu(activity, R.id.stop);
            assertEquals(Stopped, state());
            assertEquals("", title(activity));
            activity.finish();
        }
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        // Here the live stream, too, ends after three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 10);
            }
        });
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            int size = AppHost.rows(activity).size();
            menu(activity, R.id.repeat_mode_single);
            tap(activity, 0);
            // heard is cleared after the tap, so only broadcasts from the track's end are counted.
            heard.clear();
            playOut();
            // Under single repeat, the end of row 0 restarts row 0 rather than moving on.
            assertEquals(0, current());
            assertEquals(Playing, state());
            assertTrue(heard.toString(), heard.contains("TRACK_CHANGED"));

            menu(activity, R.id.repeat_mode_all);
            // prev from row 0 wraps to the last row, and with repeat-all its end must wrap back to
            // row 0.
            click(activity, R.id.prev);
            playOut();
            assertEquals(0, current());
            assertEquals(AppHost.rows(activity).get(0), title(activity));

            menu(activity, R.id.repeat_mode_off);
            click(activity, R.id.prev);
            // With repeat off, the end of the last row stops playback instead of wrapping.
            playOut();
            assertEquals(Stopped, state());

            menu(activity, R.id.repeat_mode_all);
            tap(activity, 0);
            List<Integer> order = new ArrayList<>();
            // Turning shuffle off and on again reshuffles. The order is recorded over size
            // next-clicks, and the loop retries up to 40 times while the order is still 0,1,2,...
            // An empty list counts as sequential, so at least one pass always runs.
            for (int tries = 0; tries < 40 && isSequential(order); tries++) {
                menu(activity, R.id.shuffle_mode_off);
                menu(activity, R.id.shuffle_mode_on);
                order.clear();
                for (int i = 0; i < size; i++) {
                    order.add(current());
                    click(activity, R.id.next);
                }
            }
            int k = 0;
            // This finds the first k whose successor in the recorded order is not the next list
            // row. For example, with order [1,0,2] and k=0, the successor is 0, not 2, so the end
            // of row 1 must go to row 0, following the shuffle.
            while (order.get((k + 1) % size) == (order.get(k) + 1) % size) {
                k++;
            }
            tap(activity, order.get(k));
            playOut();
            assertEquals(order.get((k + 1) % size).intValue(), current());
            assertEquals(Playing, state());
            menu(activity, R.id.shuffle_mode_off);
            activity.finish();
        }
    }

    /**
     * Returns true when every element equals its index, including for an empty list.
     */
    private static boolean isSequential(List<Integer> order) {
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) != i) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void rowMenuPlaysPausesAndStopsAndBothMenusShare() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            List<String> rows = AppHost.rows(activity);
            // Items from three context-menu groups on row 1 are selected in turn, and the playback
            // state is checked after each.
            rowMenu(activity, 1, 14, Playing);
            rowMenu(activity, 1, 16, Paused);
            rowMenu(activity, 1, 15, Playing);
            // The toolbar share includes the title and this uri, while the row-menu share for row
            // 0 below must give the title alone.
            String uri = host.audio.getCurrentItem().uri;
            menu(activity, R.id.share);
            assertEquals("Listening to " + rows.get(1) + " " + uri, shared(activity));
            activity.onContextItemSelected(rowMenu(activity, 0, 4));
            assertEquals("Listening to " + rows.get(0), shared(activity));
            rowMenu(activity, 1, 17, Stopped);
            assertEquals("", title(activity));
            activity.finish();
        }
    }

    @Test
    public void aSourceThatFailsGivesTheErrorInTheTitle() throws Exception {
        // These names are indexed in step with SCREENS; row 1's source on each screen is
        // registered to throw IOException when the player is given it.
        String[] urls = {"bright_tone", "calm_tone", "high_tone"};
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = open(SCREENS[i]);
            ShadowMediaPlayer.addException(DataSource.toDataSource(
                    "http://localhost:8765/audio/" + urls[i] + ".ogg"), new IOException());
            heard.clear();
            tap(activity, 1);
            // The failure must be broadcast as ERROR with this message, shown in place of the
            // track title, and leave playback Stopped.
            String error = "Unable to play " + AppHost.rows(activity).get(1);
            assertTrue(heard.toString(), heard.contains("ERROR " + error));
            assertEquals(error, title(activity));
            assertEquals(Stopped, state());
            activity.finish();
        }
    }

    @Test
    public void autoPlayTrackPlaysThatRow() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // The screen is built with the AutoPlayTrack extra set to 1, bypassing host.open;
            // settle waits for the rows before checking that row 1 is playing.
            Activity activity = settle(Robolectric.buildActivity(screen,
                    new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup().get());
            advance(20);
            assertEquals(Playing, state());
            assertEquals(1, current());
            assertEquals(AppHost.rows(activity).get(1), title(activity));
            menu(activity, R.id.stop);
            activity.finish();
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysTheCachedCopy() throws Exception {
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, yet the play is expected not to stream
        // (isStreaming is false).
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity other = open(Audio620770.class);
        // This is the playlist id AudioService holds after Audio620770 opens; opening Audio620768
        // and tapping a row then moves the service to Audio620768's playlist.
        String id = host.audio.getPlaylist().id;
        tap(open(Audio620768.class), 0);
        assertEquals(Playing, state());
        other.onContextItemSelected(rowMenu(other, 4, 11));
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clock is advanced inside the poll, so each check lets the service load and
                // start the other playlist.
                advance(20);
                return host.audio.getPlaylist().id.equals(id) && host.audio.isPlaying();
            }
        });
        assertEquals(id, host.audio.getPlaylist().id);
        assertEquals(4, current());
        assertEquals(Playing, state());
        assertFalse(host.audio.isStreaming());
        assertEquals(AppHost.rows(other).get(4), title(other));
    }
}
