package com.dorrator.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (mvn -B test -Pstart): the replacement server, then MainActivity
 * as the launcher starts it. Prints the texts on the screen once the home products have arrived,
 * saves the screen as target/screenshots/start.png and stops the server.
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart extends AppHarness {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launch() throws Exception {
        start();
        waitFor("the home products", () -> {
            String shown = screenText();
            int products = shown.indexOf("À découvrir");
            return products >= 0 && shown.indexOf("FCFA", products) > 0;
        });
        idle();
        System.out.println(screenText());
        View root = app().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
        stopServer();
    }
}
