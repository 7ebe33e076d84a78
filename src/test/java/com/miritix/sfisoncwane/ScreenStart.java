/*
 * Opens one screen from the command line: main stores the screen name and screenshot path as
 * system properties, starts the stub server, and runs the nested Run class through JUnitCore. Run
 * reads those properties back inside Robolectric, launches the named screen through AppHost,
 * settles it, draws its window into a PNG, and prints the title and each laid-out row. The exit
 * status is 0 only when that single run succeeds, and any failure traces go to standard error.
 */
package com.miritix.sfisoncwane;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens a screen (Audio542606, Audio542671 or Audio543102) as its launcher entry does,
 * in Robolectric through the app's manifest and classes, with the stub server of stubs/ running.
 * Once its playlist has arrived it writes a screenshot and prints the rows it shows.
 *
 *   mvn -q test-compile exec:java -Dexec.args="Audio542671 [target/screen.png]"
 */
public final class ScreenStart {

    private ScreenStart() {
    }

    public static void main(String[] args) throws Exception {
        // With no arguments, the tool opens Audio542606 and writes target/screen.png.
        System.setProperty("screen", args.length > 0 ? args[0] : "Audio542606");
        System.setProperty("screenshot", args.length > 1 ? args[1] : "target/screen.png");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServerProcess.start();
        // Run receives the arguments only through these system properties, so they must be set
        // before runClasses.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes drawing produce real pixels, so the saved bitmap shows the
     * screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            AppHost host = new AppHost();
            Class<? extends Activity> screen = Class.forName(
                    "com.miritix.sfisoncwane." + System.getProperty("screen")).asSubclass(Activity.class);
            Activity activity = host.launch(screen).get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getTitle() + " (screenshot: " + System.getProperty("screenshot") + ")");
            RecyclerView list = activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out in the window, so rows scrolled out of
            // view are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
        }
    }
}
