/*
 * A single test that renders MainActivity's window, with a Welcome dialog drawn on top if one is
 * showing, into one bitmap. It writes the bitmap as target/screenshot.png and prints the file's
 * absolute path.
 */
package com.obvivik.fastfiletransfer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obvivik.fastfiletransfer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: MainActivity under Robolectric, then saves a screenshot of the
 * started window. Kept out of the default test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Relies on the NATIVE graphics mode set on the class, so that draw produces real pixels.
     */
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view after setup and idle; a view that had not been laid out would
        // have width 0, and createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A first run shows the Welcome dialog in a window of its own: draw it on top, centred.
        Fragment welcome = activity.getSupportFragmentManager().findFragmentByTag("WelcomeDialog");
        if (welcome != null) {
            View dialog = ((DialogFragment) welcome).getDialog().getWindow().getDecorView();
            // Centres the dialog: in a window 1080 px wide, a dialog 900 px wide is shifted 90 px
            // to the right.
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // Resolved against the working directory of the test run.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
