package tv.sybedor.mediaapp_launcher.scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Runs the added tasks on the main thread: each every period minutes, offset minutes after
 * startAll, or once at once. unregister stops every pending run.
 */
public class Scheduler implements IScheduler {

    private static final String TAG = "Scheduler";
    private static final long MINUTE_MS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<>();
    private boolean registered = false;

    public Scheduler(Context context) {
    }

    @Override
    public void register() {
        registered = true;
    }

    /**
     * Stops every pending run and forgets the tasks, so a new activity adds its own.
     */
    @Override
    public void unregister() {
        registered = false;
        handler.removeCallbacksAndMessages(null);
        tasks.clear();
    }

    @Override
    public void addTask(Task task) {
        tasks.add(task);
    }

    @Override
    public void startAll() {
        for (Task task : tasks) {
            Runnable periodicRun = new Runnable() {
                @Override
                public void run() {
                    runTask(task);
                    if (task.period() > 0) {
                        handler.postDelayed(this, task.period() * MINUTE_MS);
                    }
                }
            };
            handler.postDelayed(periodicRun, task.offset() * MINUTE_MS);
        }
    }

    @Override
    public void startOneTime(Task task) {
        handler.post(() -> runTask(task));
    }

    @Override
    public void startOneTimeAll() {
        for (Task task : tasks) {
            startOneTime(task);
        }
    }

    private void runTask(Task task) {
        if (!registered) {
            return;
        }
        ScreenLog.message(TAG, "run task " + task.name());
        task.run();
    }
}
