/*
 * Runs as one JUnit test. It opens MainActivity and prints its title and list entries. It then
 * clicks each entry in turn, builds the activity that click starts, waits until its list has rows,
 * prints them, saves a PNG of its window and finishes it. The screenshots rely on the native
 * graphics mode set on the class. The qualifiers fix the screen at 360x640 dp at xhdpi, which is
 * 720x1280 pixels.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the launcher, then each screen from it, under Robolectric with
 * the content stand-in; prints what each shows and saves target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        System.out.println("== " + main.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        save(main, "MainActivity");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // Robolectric records the started activity instead of launching it, so the test builds
            // the named class from that intent itself.
            Intent intent = shadowOf(main).getNextStartedActivity();
            final Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            host.pump();
            // await gives up after about 20 s without failing, so a screen whose list never fills
            // is still printed and saved.
            host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // the two screens with a podcast list its three episodes too
                    return AppHost.rows(screen).size() >= (screen instanceof Audio620768 ? 3 : 6);
                }
            });
            System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
            for (String row : AppHost.rows(screen)) {
                System.out.println("  " + row);
            }
            save(screen, screen.getClass().getSimpleName());
            screen.finish();
        }
        host.tearDown();
    }

    private static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives the decor view the same definite 720x1280 px size
        // as the bitmap it is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream below
        // fails with an IOException.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/screens/" + name + ".png");
    }
}
