package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.content.Intent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

// SKELETON: issue 4 makes it real.
public class Updater {

    private final BehaviorSubject<Integer> resultSubj = BehaviorSubject.create();
    private final BehaviorSubject<Integer> progressSubj = BehaviorSubject.create();

    public Updater(Context context) {
    }

    public void setName(String name) {
    }

    public void setUpdatedPackage(String updatedPackage) {
    }

    public void setCheckMinSupportedVersionCode(boolean check) {
    }

    public void setMinSupportedVersionCodeUrl(String url) {
    }

    public void setApkUrl(String url) {
    }

    public void setApkTargetFile(String fileName) {
    }

    public void setVersionCodeUrl(String url) {
    }

    public void setVersionCodeTargetFile(String fileName) {
    }

    public void setInstalledVersionCode(int versionCode) {
    }

    public void prepare() {
    }

    public boolean checkUpdate() {
        return false;
    }

    public boolean hasCurrentVersion() {
        return false;
    }

    public int currentVersionCode() {
        return -1;
    }

    public boolean hasMinSupportedVersionCode() {
        return false;
    }

    public boolean isForcedUpdate() {
        return false;
    }

    public void resetResult() {
        resultSubj.onNext(1);
    }

    public Observable<Integer> getResult() {
        return resultSubj;
    }

    public Observable<Integer> getProgress() {
        return progressSubj;
    }

    public Intent prepareData() {
        return new Intent();
    }
}
