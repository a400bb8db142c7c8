package com.daltavio.callbot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, against the server stand-in on 127.0.0.1: prints the
 * screen shown after the splash and writes a picture of it to target/screen.png. Not part of the
 * test run: mvn -q test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppHarness {

    @Test
    public void run() throws Exception {
        System.out.println("services at " + server.url());
        start();
        System.out.println("showing " + screen().getClass().getSimpleName());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture in target/screen.png");
    }
}
