/*
 * Builds the Robolectric setting that CacheTest and AppStart run in. The constructor clears the
 * LocalBroadcastManager singleton, starts ContentServer on port 8765 once per JVM and gives every
 * ShadowMediaPlayer source a duration. It then creates one AudioService and one AudioCacheService
 * and registers their binders for the bind actions the screens use. Robolectric only queues the
 * services an app starts, so pump delivers each queued request to the matching instance. Tests
 * open screens, call pump or await, and end with tearDown.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norvovex.kumpulanlaguultraman.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the tests: runs the content stand-in on localhost:8765, gives
 * every media source a duration, binds the screens to real AudioService and AudioCacheService
 * instances and runs the services they start.
 */
public class AppHost {
    static final String STREAM = "http://localhost:8765/stream";
    /**
     * Static, so one server serves every AppHost in the JVM; it stays null when the port was
     * already taken.
     */
    private static ContentServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audio;
    /**
     * Not final because CacheTest.restartCache swaps in a new instance, and pump then feeds that
     * one.
     */
    AudioCacheService cache;
    private int startId = 1;

    AppHost() {
        freshBroadcasts();
        startContentServer();
        // Assets open through file descriptors; the live stream never ends on its own.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                // File-descriptor sources become a key built from the offset alone, so assets need
                // no per-file setup.
                return "asset@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                boolean live = DataSource.toDataSource(STREAM).equals(source);
                // STREAM lasts 3,600,000 ms, one hour, so it doesn't finish during a test. Every
                // other source lasts 3000 ms, and 10 ms is the preparation delay.
                return new ShadowMediaPlayer.MediaInfo(live ? 3600000 : 3000, 10);
            }
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both audio actions hand back the same binder, which belongs to the one instance the
        // tests inspect.
        bind("com.norvovex.kumpulanlaguultraman.audio.action.START", audio);
        bind("com.norvovex.kumpulanlaguultraman.audio.action.PLAY", audio);
        bind("com.norvovex.kumpulanlaguultraman.AudioCache.action.START", cache);
    }

    static synchronized void startContentServer() {
        if (server == null) {
            try {
                // Files are served from stubs/media under the working directory, and CacheTest
                // compares downloads against the same files.
                server = ContentServer.start(8765, new File("stubs/media"));
            } catch (BindException e) {
                // another run on this machine serves it already
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void bind(String action, android.app.Service service) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Opens a screen as the launcher does and lets it settle. */
    <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        pump();
        return activity;
    }

    /** Delivers what is posted to the main thread and runs every service the app started. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Each round idles the main looper and then drains the started services, since each can
        // queue work for the other. Twenty rounds put a limit on chains of such work.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // A request without a component gives an empty name and is dropped.
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, startId++);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(intent, 0, startId++);
                } else if (!name.isEmpty()) {
                    try {
                        // Any other named class is taken as an IntentService and handled at once
                        // on this thread.
                        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(name);
                        Robolectric.buildIntentService(cls, intent).create().handleIntent();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Pumps until the condition holds, for work on real background threads (HTTP, AsyncTask). */
    void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Makes at most 800 tries 25 ms apart, about 20 s, then returns without failing; callers
        // check the condition again where it must hold.
        for (int i = 0; i < 800 && !condition.call(); i++) {
            Thread.sleep(25);
            pump();
        }
    }

    /** The rows' titles as the list binds them. */
    @SuppressWarnings("unchecked")
    static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Rows are created and bound anew rather than read from the screen, so rows off screen
        // count too. With no adapter the list is empty.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Drops the LocalBroadcastManager singleton kept from earlier tests, with the receivers of the
     * screens they left open, so that the services register on a new one.
     */
    private static void freshBroadcasts() {
        try {
            java.lang.reflect.Field instance =
                    android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static field set to null, the next getInstance builds a new manager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void tearDown() {
        audio.onDestroy();
        cache.onDestroy();
        // Drops the registered index map, as CacheTest.restartCache does, so the next host starts
        // without it.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }
}
