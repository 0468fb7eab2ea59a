/*
 * Runs the whole app under Robolectric with native graphics. It starts from the package's launcher
 * activity and follows each activity that gets started until three seconds pass with no new one.
 * It then prints the last activity's class name and its visible texts, and renders that activity's
 * window into a PNG file.
 */
package com.aldator.weharley;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldator.weharley.common.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone would (`mvn -q test -Dtest=StartApp`): the replacement server in-process, the
 * manifest's launcher activity, then each activity the app starts until it rests. Prints the screen shown with its
 * visible texts and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.setUp();
        // The package manager builds the launch intent for the app's own package, so the activity
        // that starts first is the one declared as launcher in the manifest.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = TestHost.launch(launcher);
        // The quiet timestamp is reset on every new launch, so the loop ends only after 3000 ms
        // with no activity started. Each pass idles the main looper and then sleeps 50 ms.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; Thread.sleep(50)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // peek only looks at the started intent; TestHost.next receives the current activity,
            // and the activity it returns becomes the one that is watched.
            if (shadowOf(shown).peekNextStartedActivity() != null) {
                shown = TestHost.next(shown);
                quiet = System.currentTimeMillis();
            }
        }
        System.out.println("Shown: " + shown.getClass().getName());
        View decor = shown.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap uses the decor view's laid-out size, and drawing the decor into it renders
        // the whole window.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree below a
        // hidden view is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. String.valueOf turns a missing hint into the
            // literal "null", which the next check drops along with empty strings.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.equals("null") && !shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
