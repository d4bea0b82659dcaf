package tv.sybedor.mediaapp_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Collectors;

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
 * installed media app's version code; none when absent), start.apps (other packages installed,
 * with a launcher activity, comma-separated), start.keys (remote keys pressed in turn, two seconds
 * apart, e.g. MENU,DPAD_RIGHT,DPAD_CENTER), start.display and start.manufacturer (Build.DISPLAY
 * and Build.MANUFACTURER). After the run and after each key it prints the activities the launcher
 * started. The window is drawn throughout; its last frame is saved to target/launcher-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherStart extends LauncherTestCase {

    private Bitmap bitmap;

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
        for (String packageName : System.getProperty("start.apps", "").trim().split("\\s*,\\s*")) {
            if (!packageName.isEmpty()) {
                // labelled with the name's last part, e.g. chess
                installPackage(packageName, packageName.substring(packageName.lastIndexOf('.') + 1), 1);
            }
        }

        startLauncher();
        runDrawing(Long.parseLong(System.getProperty("start.seconds", "15")) * 1000);
        printStartedActivities();
        for (String key : System.getProperty("start.keys", "").split(",")) {
            if (!key.trim().isEmpty()) {
                System.out.println("start: key " + key.trim());
                pressKey(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim()));
                runDrawing(2000);
                printStartedActivities();
            }
        }

        File png = new File("target/launcher-start.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("start: screen saved to " + png.getPath());
    }

    /**
     * The host doesn't draw the window: runs the main looper in steps of 100 ms and draws a frame
     * after each, as a device does, so the animations run to their end. A run of 0 ms takes one
     * step, for the window's first layout and frame. The last frame is saved.
     */
    private void runDrawing(long ms) {
        View screen = activity.getWindow().getDecorView();
        for (long t = 0; t < Math.max(ms, 100); t += 100) {
            runFor(100);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // A device's frame: the drawing time the animations read, then the draw.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            bitmap.eraseColor(0);
            screen.draw(new Canvas(bitmap));
        }
    }

    /** The host's log of the activities the launcher has started since the last call. */
    private void printStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            System.out.println("host: started " + intent.getAction() + " "
                    + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage())
                    + " " + intent.getDataString() + " " + extras.keySet().stream()
                    .map(key -> key + "=" + extras.get(key)).collect(Collectors.joining(", ", "{", "}")));
        }
    }
}
