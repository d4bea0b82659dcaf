/*
 * Tests the image behind Title. Without a server it is the built-in default. With one, an image
 * named in the server's backgrounds list is downloaded by the scheduled update, kept, and shown
 * again in a new launch without a server and after a failed update.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.mts.tv_launcher.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends LauncherTestCase {

    private static final String SAMPLE = "stubs/sample/tv.provider.example/launcher/";

    @Test
    public void defaultWithoutServer() {
        stopServer();
        startLauncher();
        runFor(300);
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(R.drawable.background_default, shadowOf(behindTitle()).getCreatedFromResId());
    }

    @Test
    public void listedImageIsKeptAndShown() throws Exception {
        serverFile("tv.provider.example/launcher/backgrounds", "background_1.png\n");
        serverFile("tv.provider.example/launcher/background_1.png",
                Files.readAllBytes(Paths.get(SAMPLE + "background_1.png")));
        startLauncher();
        runFor(300);
        // startOneTimeAll runs the scheduled tasks now instead of after their offset.
        app.getScheduler().startOneTimeAll();
        waitFor("background", 5000, () -> behindTitle() instanceof BitmapDrawable);
        assertSample();

        // A new launch: a new process, so an empty view stack.
        controller.pause().stop().destroy();
        // Clears the static manager field of FragmentViewManager, which outlives the destroyed
        // activity in this JVM.
        ReflectionHelpers.setStaticField(FragmentViewManager.class, "manager", null);
        // With the server stopped, the image can only come from the kept copy.
        stopServer();
        startLauncher();
        runFor(300);
        assertSample();
        // A failed update keeps it.
        app.getScheduler().startOneTimeAll();
        // A second update, which fails without the server, must not replace the kept image.
        runFor(1000);
        assertSample();
    }

    private void assertSample() {
        // A width of 16 pixels identifies the sample image.
        assertEquals(16, ((BitmapDrawable) behindTitle()).getBitmap().getWidth());
    }

    /** The drawable of root's first child, with Title's view in front of it. */
    private Drawable behindTitle() {
        ViewGroup root = activity.findViewById(R.id.Root);
        View title = activity.findViewById(R.id.TitleText);
        // Climbs from Title's text view to the root child that contains it; an index above 0 shows
        // that the background, the first child, is drawn behind it.
        while (title.getParent() != root) {
            title = (View) title.getParent();
        }
        assertTrue(root.indexOfChild(title) > 0);
        return ((ImageView) root.getChildAt(0)).getDrawable();
    }
}
