package com.belvarex.mobile.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone would, from its launcher, against the replacement server, then prints the
 * texts of the screen it shows and saves a screenshot of it (target/start-screen.png). Run by `mvn -Pstart verify`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        Activity screen = host.current();
        System.out.println("Screen: " + (screen == null ? "(app closed)" : screen.getClass().getName()));
        for (String text : host.visibleTexts()) {
            System.out.println("  " + text);
        }
        if (screen != null) {
            View root = host.dialog() != null ? host.dialog().getWindow().getDecorView() : screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
