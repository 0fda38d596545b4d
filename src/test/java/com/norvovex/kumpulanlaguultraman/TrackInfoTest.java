/*
 * Checks the track-info dialog that each of three screens opens from a row's context menu:
 * Shoutcast stats for the live row, tags for asset and URL rows, a remembered bad status page,
 * cancelling, recreation and failed lookups. Each test opens a screen with open and picks group 6
 * on a row with select. It then polls through host.await for the info dialog or a toast and reads
 * views of the latest dialog with shown. A local HttpServer on a free port answers every path with
 * the same plain page, counts requests in webHits and holds each answer on gate. Tests point row 2
 * at it and mutate playlist items in place through reflection.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info from the row context menu: stream stats, tags, bad status pages, cancel, rotation, errors. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line dialog texts are joined with the platform separator, so they match only
     * if the app builds them the same way.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio620745.class, Audio620768.class, Audio620770.class);
    private AppHost host;
    private HttpServer web;
    /**
     * Incremented on server threads and read on the test thread, hence atomic. It is never reset
     * within a test, so assertions compare against a running total.
     */
    private final AtomicInteger webHits = new AtomicInteger();
    /**
     * A count of zero lets handlers answer at once. A test swaps in a latch of one to hold
     * answers, and volatile makes the new latch visible to server threads.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // A plain web server: its /7.html is an ordinary page, not a Shoutcast status line.
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 took any free port, read back through web.getAddress(); every request path
        // reaches this one handler.
        web.createContext("/", exchange -> {
            webHits.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body><h1>Welcome</h1><p>Nothing to see.</p></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
    }

    @After
    public void tearDown() {
        // Released before stopping so a handler still waiting on gate returns; stop(0) does not
        // wait for open exchanges.
        gate.countDown();
        web.stop(0);
        host.tearDown();
    }

    @Test
    public void streamStatsShowTheStandInsLiveListeners() throws Exception {
        List<HttpURLConnection> listeners = new ArrayList<>();
        try {
            // Field 0 of the status line is the current listener count, taken before this test
            // adds any.
            int before = Integer.parseInt(statusLine().split(",")[0]);
            for (Class<? extends Activity> screen : SCREENS) {
                // getResponseCode forces the connection, and each listener stays open until
                // finally, so the count grows by one per screen: with before 0, the third screen
                // expects Listeners: 3.
                HttpURLConnection listener = (HttpURLConnection) new URL(AppHost.STREAM).openConnection();
                assertEquals(200, listener.getResponseCode());
                listeners.add(listener);
                Activity activity = open(screen).get();
                select(activity, 2);
                awaitInfo("Live Radio" + NL + NL + "Bright Tone");
                // Peak comes from field 2 of a fresh status line rather than being computed, since
                // earlier listeners may have raised it. Every connection comes from one address,
                // hence 1 unique.
                assertEquals(screen.getSimpleName(), "Stream is online" + NL
                        + "Listeners: " + (before + listeners.size()) + " (1 unique)" + NL
                        + "Peak listeners: " + statusLine().split(",")[2] + NL
                        + "Maximum listeners: 32" + NL + "Bitrate: 32 kbps", shown(R.id.shoutcast_text));
                assertEquals("A live stream that never ends.", shown(R.id.description_text));
                assertNull(shown(R.id.artist_text));
            }
        } finally {
            // Disconnecting drops these listeners even when an assertion failed.
            for (HttpURLConnection listener : listeners) {
                listener.disconnect();
            }
        }
    }

    @Test
    public void tagsOfAnAssetAndAUrlTrackShowAndEmptyFieldsHide() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            AudioItem asset = item(activity, 0);
            AudioItem url = item(activity, 1);
            // Asset metadata is keyed by asset@ plus the descriptor's start offset inside the
            // package, so the key must equal the source the retriever is given for that asset.
            try (AssetFileDescriptor file = host.app.getAssets().openFd(screen.getSimpleName() + "/" + asset.uri)) {
                tag("asset@" + file.getStartOffset(), "Ultra Band", "Hero Songs", "1966");
            }
            // Album and year are registered as null for the URL track, so their fields must be
            // hidden.
            tag(url.uri, "Night Choir", null, null);

            select(activity, 0);
            awaitInfo(asset.title);
            assertEquals("Ultra Band", shown(R.id.artist_text));
            assertEquals("Hero Songs", shown(R.id.album_text));
            assertEquals("1966", shown(R.id.year_text));
            // A track that is not a stream shows no Shoutcast text.
            assertNull(shown(R.id.shoutcast_text));
            assertEquals(asset.description, shown(R.id.description_text));

            select(activity, 1);
            awaitInfo(url.title);
            assertEquals(screen.getSimpleName(), "Night Choir", shown(R.id.artist_text));
            assertNull(shown(R.id.album_text));
            // A missing year hides its heading as well as its value.
            assertNull(shown(R.id.year_heading));
            assertEquals(url.description, shown(R.id.description_text));
        }
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        int hits = 0;
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            // Row 2 now points at the plain server, whose page is no Shoutcast status. The first
            // lookup therefore fails with one toast and creates neither dialog 2 nor dialog 3.
            item(activity, 2).uri = "http://localhost:" + web.getAddress().getPort() + "/stream";
            select(activity, 2);
            awaitToast(1);
            // The count rises by one per screen, so each newly opened screen fetches once; what
            // one screen remembers does not carry to the next.
            assertEquals(++hits, webHits.get());
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));

            // The second lookup on the same screen makes no request and shows the info dialog
            // without stats or toast.
            select(activity, 2);
            awaitInfo("Live Radio");
            assertEquals(screen.getSimpleName(), hits, webHits.get());
            assertNull(shown(R.id.shoutcast_text));
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // A fresh latch of one per screen holds the server's answer, so the lookup is still
            // running while its progress dialog shows.
            gate = new CountDownLatch(1);
            Activity activity = open(screen).get();
            item(activity, 2).uri = "http://localhost:" + web.getAddress().getPort() + "/stream";
            select(activity, 2);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Cancelling must dismiss the progress dialog and leave dialog 3 uncreated, even
            // though the server has not answered yet.
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            assertNull(shadowOf(activity).getDialogById(3));

            gate.countDown();
            // AsyncTasks run one at a time, so the cancelled lookup has ended before the next one reports.
            select(activity, 0);
            awaitInfo(item(activity, 0).title);
            // No toast comes from the cancelled lookup. The next lookup on row 2 still fetches and
            // fails, so a cancelled lookup's bad page is not remembered.
            assertEquals(screen.getSimpleName(), 0, ShadowToast.shownToastCount());
            select(activity, 2);
            awaitToast(1);
        }
    }

    @Test
    public void theInfoDialogComesBackWhenTheScreenIsRecreated() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            AudioItem url = item(controller.get(), 1);
            // Tags are set before the lookup so the dialog holds values that must survive
            // recreation.
            tag(url.uri, "Night Choir", "Hero Songs", null);
            select(controller.get(), 1);
            awaitInfo(url.title);

            controller.recreate();
            host.pump();
            // Android shows a managed dialog again after recreation; Robolectric's ShadowActivity does not.
            ShadowDialog.reset();
            // showDialog(2) on the new activity must refill the dialog from data carried across
            // recreation: title, artist, album and description.
            controller.get().showDialog(2);
            assertTrue(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
            assertEquals(url.title, shown(R.id.title_text));
            assertEquals("Night Choir", shown(R.id.artist_text));
            assertEquals("Hero Songs", shown(R.id.album_text));
            assertEquals(url.description, shown(R.id.description_text));
        }
    }

    @Test
    public void failedLookupsShowTheErrorToastOrTheBareDialog() throws Exception {
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so requests
        // there cannot connect.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            item(activity, 2).uri = "http://localhost:" + deadPort + "/stream";
            select(activity, 2);
            awaitToast(1);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // An unreachable server is not remembered: the next lookup tries it again.
            select(activity, 2);
            awaitToast(1);
            assertNull(screen.getSimpleName(), shadowOf(activity).getDialogById(2));

            AudioItem asset = item(activity, 0);
            // An asset name with no file behind it still yields the dialog with title and
            // description, while artist and year stay hidden.
            asset.uri = "missing.ogg";
            select(activity, 0);
            awaitInfo(asset.title);
            assertNull(shown(R.id.artist_text));
            assertNull(shown(R.id.year_text));
            assertEquals(asset.description, shown(R.id.description_text));
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the wait for three
     * rows follows because tests use rows 0 to 2.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
        host.await(() -> AppHost.rows(controller.get()).size() >= 3);
        return controller;
    }

    /** Picks "Track info" from the row's context menu. */
    private void select(Activity activity, int row) {
        // Android prepares a managed dialog on every showDialog, Robolectric's ShadowActivity only on creating it.
        activity.removeDialog(2);
        // Both shadows are reset so the latest dialog and the toast count afterwards belong to
        // this selection alone.
        ShadowDialog.reset();
        ShadowToast.reset();
        // The item id carries the row position, and group 6 is the track-info entry.
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
    }

    private void awaitInfo(String title) throws Exception {
        // Requires a showing dialog with a title view, which tells the info dialog apart from the
        // progress dialog shown during the lookup.
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        assertEquals(title, shown(R.id.title_text));
    }

    private void awaitToast(int count) throws Exception {
        // Waits until at least count toasts have shown, then requires exactly count at that
        // moment; a toast shown later goes unseen.
        host.await(() -> ShadowToast.shownToastCount() >= count);
        assertEquals(count, ShadowToast.shownToastCount());
    }

    /** The text of a view in the latest dialog, or null when it is hidden. */
    private static String shown(int id) {
        // The view must exist in the dialog, else this throws; INVISIBLE and GONE both give null.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static AudioItem item(Activity screen, int row) throws Exception {
        // getDeclaredField looks only at the screen's own class, so playlist must be declared
        // there. The item returned is live, so setting its uri changes what the screen looks up.
        Field playlist = screen.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        return ((Playlist) playlist.get(screen)).getItem(row);
    }

    private static void tag(String source, String artist, String album, String year) {
        // Each call registers one key for source in the shadow retriever's shared table, null
        // values included.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static String statusLine() throws Exception {
        // Reads the whole body as one token through the \A delimiter and strips tags. A body of
        // <html><body>2,1,3,32,1,32,Bright Tone</body></html> gives 2,1,3,32,1,32,Bright Tone,
        // where field 0 is current and field 2 peak listeners.
        try (InputStream in = new URL("http://localhost:8765/7.html").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<[^>]*>", "");
        }
    }
}
