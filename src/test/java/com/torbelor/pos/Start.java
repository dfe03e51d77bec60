/*
 * Runs as a test: it starts a PosServer and a Printer writing to target/printer.bin, points
 * Counter.server and the "pos" preferences at them, and builds PosActivity. It then saves what the
 * screen draws to target/start.png. Native graphics mode makes the drawing produce real pixels
 * rather than an empty bitmap.
 */
package com.torbelor.pos;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.PosServer;
import stubs.Printer;

/**
 * The program's start (README): the POS server and printer stand-ins, then PosActivity in
 * Robolectric, its host, pointed at them; what it shows goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    PosServer server = new PosServer(0);
    Printer printer = new Printer(0, Path.of("target/printer.bin"));
    Counter.server = "http://localhost:" + server.port();
    // Written before the activity is built, so it finds the printer's host and port when created.
    RuntimeEnvironment.getApplication().getSharedPreferences("pos", 0).edit()
        .putString("host", InetAddress.getLoopbackAddress().getHostAddress()).putInt("port", printer.port()).apply();
    PosActivity pos = Robolectric.buildActivity(PosActivity.class).setup().get();
    // A single idle runs the posted start-up work, then the screen is captured as it is at that
    // moment.
    shadowOf(Looper.getMainLooper()).idle();
    View screen = pos.getWindow().getDecorView();
    // The qualifiers give 1280 × 800 dp at mdpi, where 1 dp is 1 px, so the bitmap is 1280 × 800
    // pixels.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    // The path is relative to the working directory, and FileOutputStream needs the target
    // directory to exist.
    try (OutputStream out = new FileOutputStream("target/start.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Reports where the server listens, the printer's port and where the image went.
    System.out.println("POS server stand-in on " + Counter.server + ", printer stand-in on port "
        + printer.port() + "; screen in target/start.png");
  }
}
