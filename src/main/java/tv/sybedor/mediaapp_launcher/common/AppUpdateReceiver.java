/*
 * Turns Android package broadcasts into a stream of update reports: onReceive strips the
 * "package:" prefix from the intent data, compares the result with MediaAppPackage.PACKAGE and
 * pushes an AppUpdateReport into a subject that getChanges exposes. Added, changed and replaced
 * events are reported only for that package, while removal of any package is reported with a flag
 * saying whether it was that one.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;

public class AppUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = AppUpdateReceiver.class.getName();

    /**
     * A BehaviorSubject hands a late subscriber the most recent report as soon as it subscribes.
     */
    private BehaviorSubject<AppUpdateReport> updateSubj = BehaviorSubject.create();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        // For data "package:com.example" this yields "com.example"; an intent without data gives
        // an empty string.
        String aPackage = intent.getDataString() != null?intent.getDataString().replace("package:", "").trim():"";

        boolean isMediaappChanged =  MediaAppPackage.PACKAGE.equals(aPackage);

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_CHANGED:
            case Intent.ACTION_PACKAGE_REPLACED: {
                if (isMediaappChanged)
                    updateSubj.onNext(new AppUpdateReport(action, true));
                break;
            }
            case Intent.ACTION_PACKAGE_REMOVED: {
                // Every removal is reported, with the flag false when some other package was
                // removed.
                updateSubj.onNext(new AppUpdateReport(action, isMediaappChanged));
                break;
            }
        }
    }


    public Observable<AppUpdateReport> getChanges(){
        return updateSubj;
    }

    public static class AppUpdateReport{

        public final String action;

        public final boolean isMediaappChanged;

        public AppUpdateReport(String action, boolean isMediaappChanged) {
            this.action = action;
            this.isMediaappChanged = isMediaappChanged;
        }
    }

}
