/*
 * Boots the app through AppRunner in a Robolectric test and prints the texts under the top bar,
 * the fragment holder, the dock and the opened side menu. It then draws the whole window into a
 * PNG. Native graphics mode and the fixed screen qualifiers on the class make that picture real
 * pixels of a set size.
 */
package com.dorvidex.newgraphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: the stand-in backend, then MainFragmentActivity under Robolectric (its host here).
 * Prints the texts the screen shows and writes the screen to target/screen.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        System.out.println("Backend: " + AppRunner.backend().url());
        System.out.println("Top bar: " + AppRunner.texts(activity.findViewById(R.id.topMenu)));
        System.out.println("Screen:  " + AppRunner.texts(activity.findViewById(R.id.fragmentHolder)));
        System.out.println("Dock:    " + AppRunner.texts(activity.findViewById(R.id.dock)));
        // The first toggle opens the side menu so its rows can be read. The second closes it
        // again, so the saved picture shows the main screen.
        activity.rightMenu.toggle();
        AppRunner.settle();
        System.out.println("Side menu: " + AppRunner.texts(activity.findViewById(R.id.rightSideListView)));
        activity.rightMenu.toggle();
        AppRunner.settle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
            // working directory the test runs in.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
