package tv.sybedor.mediaapp_launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ProviderServer;

/**
 * The README's start: the launcher on the Robolectric host against the stand-in server on
 * stubs/sample. Not part of the test run; started with -Dtest=LauncherStart. Switches
 * (system properties): start.seconds (run time before the keys, default 15), start.mediaapp (the
 * installed media app's version code; none when absent), start.keys (remote keys pressed in
 * turn, two seconds apart, e.g. MENU,DPAD_RIGHT,DPAD_CENTER), start.display and
 * start.manufacturer (Build.DISPLAY and Build.MANUFACTURER). Saves target/launcher-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherStart extends LauncherTestCase {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        server.stop();
        server = new ProviderServer(new File("stubs/sample"), 0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setBox(System.getProperty("start.display", ""), System.getProperty("start.manufacturer", "unknown"));
        String mediaapp = System.getProperty("start.mediaapp", "");
        if (!mediaapp.isEmpty()) {
            installPackage(MediaAppPackage.PACKAGE, "TV", Integer.parseInt(mediaapp));
        }

        startLauncher();
        runFor(Long.parseLong(System.getProperty("start.seconds", "15")) * 1000);
        for (String key : System.getProperty("start.keys", "").split(",")) {
            if (!key.trim().isEmpty()) {
                System.out.println("start: key " + key.trim());
                pressKey(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim()));
                runFor(2000);
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The host doesn't draw the window: a second of frames drawn here lets the animations end.
        for (int frame = 0; frame <= 10; frame++) {
            // A device's frame: the drawing time the animations read, then the draw.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            bitmap.eraseColor(0);
            screen.draw(new Canvas(bitmap));
            runFor(100);
        }
        File png = new File("target/launcher-start.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("start: screen saved to " + png.getPath());
    }
}
