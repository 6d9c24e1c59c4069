/*
 * Builds the activity class named by the show.activity system property under Robolectric with
 * native graphics, walks its decor view printing what is visible, then draws that same view into a
 * bitmap and writes it as a PNG to the path in show.png. main runs the one test method through
 * JUnitCore, so the class starts as a program and hands back a process exit code. The printed size
 * and the bitmap both come from the decor view after setup, so the screenshot matches the laid-out
 * window.
 */
package com.dorrevo.bikerace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts an activity under Robolectric, prints what a user would see and saves a screenshot.
 * Not a test (surefire skips the name): run it with  mvn -q test-compile exec:exec@show
 * (another activity: -Dshow.activity=...; screenshot in target/screen.png). README: bash start.sh
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Show {

    /**
     * Each failure's stack trace goes to stderr, and the exit code is 0 only when the run
     * succeeded, 1 otherwise, so a calling script can test it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Show.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity, so a wrong
        // show.activity fails here rather than at build time.
        Class<? extends Activity> type = Class.forName(System.getProperty("show.activity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println(type.getSimpleName() + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        print(root);

        String file = System.getProperty("show.png");
        // Android's createBitmap rejects a zero width or height, so a root that was never laid out
        // fails at this line.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here prunes
        // whole hidden subtrees.
        if (!view.isShown()) return;
        // Buttons and other TextView subclasses print their text here, and ImageButtons fall into
        // the image branch, which prints only the class name and size.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        }
        // Children are visited by index, depth first, so lines come out in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
