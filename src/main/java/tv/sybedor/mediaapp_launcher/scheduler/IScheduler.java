/*
 * The calls an owner makes to register, collect tasks and start them periodically or once.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

public interface IScheduler {

    void register();

    void unregister();

    void addTask(Task task);

    void startAll();

    void startOneTime(Task task);

    void startOneTimeAll();
}
