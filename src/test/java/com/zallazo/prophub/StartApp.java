/*
 * Runs a single headless launch with native graphics, so drawing produces real pixels. After setup
 * it reads the title and each nav label by the same child positions the tests use. It then reports
 * the URL the WebView was asked to load and renders the decor view to a PNG file.
 */
package com.zallazo.prophub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: launches MainActivity through its lifecycle, prints what the
 * screen shows and saves a picture of it as target/screen.png. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = app.getWindow().getDecorView();
    ViewGroup root = (ViewGroup) app.findViewById(android.R.id.content);
    root = (ViewGroup) root.getChildAt(0);
    System.out.println("Title: " + ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText());
    ViewGroup nav = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    for (int i = 0; i < nav.getChildCount(); i++) System.out.println("Nav: " + ((TextView) nav.getChildAt(i)).getText());
    System.out.println("WebView asked to load: " + shadowOf(app.web).getLastLoadedUrl());
    // Setup has already measured and laid out the decor view, so its size is nonzero here.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // FileOutputStream throws when the target directory does not exist, so the run must have
    // created it.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen saved: target/screen.png");
  }
}
