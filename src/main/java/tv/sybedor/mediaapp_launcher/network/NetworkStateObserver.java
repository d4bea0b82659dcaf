/*
 * A broadcast receiver and the register call both push the connected flag from ConnectivityManager
 * into one BehaviorSubject; until the first register, subscribers receive no value, and unregister
 * must follow a register on the same activity.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Watches connectivity while registered and publishes whether a network is connected. New
 * subscribers get the latest state first.
 */
public class NetworkStateObserver {

    private final ConnectivityManager connectivityManager;
    private final BehaviorSubject<Boolean> stateSubj = BehaviorSubject.create();

    /**
     * Each connectivity broadcast rereads the active network instead of using the intent's extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            publishState();
        }
    };

    public NetworkStateObserver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public void register(Activity activity) {
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Publishes at once, so subscribers have a value before any broadcast arrives.
        publishState();
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(receiver);
    }

    public Observable<Boolean> getNetworkState() {
        return stateSubj;
    }

    @SuppressWarnings("deprecation")
    private void publishState() {
        // A missing ConnectivityManager or no active network both count as disconnected, giving
        // false.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        stateSubj.onNext(info != null && info.isConnected());
    }
}
