package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

import java.io.File;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

// SKELETON: issue 5 makes it real.
public abstract class BoxUpdater {

    protected final Context context;

    protected BoxUpdater(Context context) {
        this.context = context;
    }

    public Firmware onPreLoad(File filesDir) {
        return new Firmware(null, null);
    }

    public void onPreUpdate() {
    }

    public void onUpdate() {
    }

    public void onPostUpdate() {
    }
}
