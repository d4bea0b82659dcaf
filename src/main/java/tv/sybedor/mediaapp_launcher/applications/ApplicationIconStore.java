package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;

// SKELETON: issue 6 makes it real.
public class ApplicationIconStore {

    public ApplicationIconStore(Context context) {
    }

    public void loadIcons() {
    }

    public void registerReceiver(Activity activity) {
    }

    public void unregisterReceiver(Activity activity) {
    }
}
