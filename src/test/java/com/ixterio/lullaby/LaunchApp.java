/*
 * main runs this class's single test through JUnitCore and exits with 0 on success or 1 on
 * failure. The test builds and shows MainActivity, then prints its visible views that have an app
 * id. It draws the decor view into an ARGB bitmap and writes it as a PNG. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.ixterio.lullaby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity, the launcher, under Robolectric. Prints what the screen shows and
 * writes a picture of its window to target/main-screen.png. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    public static void main(String[] args) {
        // Goes through JUnitCore instead of calling start() directly, because Robolectric's
        // Android environment exists only under its runner.
        boolean ok = new JUnitCore().run(LaunchApp.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + ", title \"" + activity.getString(R.string.app_name) + "\"");
        print(root, "  ");
        // The size comes from the decor view laid out by setup(). createBitmap throws if either
        // size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must already exist,
        // or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids above 0x7f000000, the app package's resource ids, are printed. Framework views
        // are walked but not printed.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            StringBuilder line = new StringBuilder(indent)
                    .append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append("\"");
            }
            if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            if (view.isSelected()) line.append(" selected");
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in drawing order
                // instead of a tree.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
