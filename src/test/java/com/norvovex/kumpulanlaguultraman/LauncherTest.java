/*
 * Checks the launcher and the three screens it opens, under Robolectric. MainActivity's list must
 * show three titles, and clicking row i must start SCREENS[i]. The Up item on each screen must
 * start MainActivity and finish that screen. Each screen's list must fill with its rows. A fresh
 * AppHost is built before every test and torn down after it, and the screens are opened through
 * it.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start: the launcher lists and opens the three screens, Up returns to it, each lists its tracks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The order matches the launcher's rows, since clicking list position i is expected to start
     * SCREENS[i].
     */
    static final Class<?>[] SCREENS = {Audio620745.class, Audio620768.class, Audio620770.class};
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    @Test
    public void launcherListsAndOpensTheThreeScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) list.getAdapter().getItem(i);
        }
        assertEquals(Arrays.asList("Theme Songs", "Instrumentals", "Sing Along"), Arrays.asList(titles));
        for (int i = 0; i < SCREENS.length; i++) {
            // getNextStartedActivity takes the oldest started intent off the queue, so each pass
            // sees only the intent its own click produced.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void upFromEachScreenReturnsToTheLauncher() {
        for (Class<?> screen : SCREENS) {
            Activity activity = host.open(screen.asSubclass(Activity.class));
            // clickMenuItem reports whether the screen handled the item; the screen's simple name
            // labels whichever screen fails.
            assertEquals(screen.getSimpleName(), true, shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // Checking isFinishing shows the screen closes itself when going Up, not just that it
            // starts MainActivity.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void eachScreenListsItsTracks() throws Exception {
        // Audio620768's three rows are read at once with no waiting, unlike the other two screens.
        assertEquals(Arrays.asList("Evening Tone", "Calm Tone", "Live Radio"), AppHost.rows(host.open(Audio620768.class)));
        // The other two list a podcast, expanded by their PlaylistManager from the stand-in's feed.
        for (Class<? extends Activity> screen : Arrays.asList(Audio620745.class, Audio620770.class)) {
            final Activity activity = host.open(screen);
            // host.await polls until the later rows arrive, six in all; only rows 3 to 5 are
            // compared, so the first three are not checked here.
            host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppHost.rows(activity).size() == 6;
                }
            });
            assertEquals(screen.getSimpleName(), Arrays.asList("Bright Tone", "Calm Tone", "High Tone"),
                    AppHost.rows(activity).subList(3, 6));
        }
    }
}
