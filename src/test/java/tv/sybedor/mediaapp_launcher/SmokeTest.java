package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import by.mts.tv_launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends LauncherTestCase {

    @Test
    public void starts() {
        System.out.println("now=" + System.currentTimeMillis() + " nano=" + System.nanoTime());
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        startLauncher();
        runFor(300);
        TextView title = activity.findViewById(R.id.TitleText);
        System.out.println("title=" + (title == null ? null : title.getText()));
        waitFor("ready", 15000, () -> {
            TextView t = activity.findViewById(R.id.TitleText);
            return t != null && "TV".contentEquals(t.getText());
        });
        System.out.println("now=" + System.currentTimeMillis());
    }
}
