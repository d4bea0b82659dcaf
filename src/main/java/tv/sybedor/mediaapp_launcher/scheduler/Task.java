/*
 * Builder collects the name, period, offset and work, and build copies them into the final fields
 * of a Task; Scheduler reads period and offset as minutes and calls run.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

/**
 * A periodic piece of work: it first runs offset minutes after the scheduler starts it, then every
 * period minutes.
 */
public class Task {

    private final String name;
    private final long period;
    private final long offset;
    private final Runnable taskWork;

    private Task(Builder builder) {
        name = builder.name;
        period = builder.period;
        offset = builder.offset;
        taskWork = builder.taskWork;
    }

    public String name() {
        return name;
    }

    public long period() {
        return period;
    }

    public long offset() {
        return offset;
    }

    /**
     * A task built without work does nothing when run, though Scheduler still logs its name.
     */
    public void run() {
        if (taskWork != null) {
            taskWork.run();
        }
    }

    public static class Builder {
        /**
         * The id stays on the builder; build does not pass it to Task.
         */
        private int id;
        /**
         * Defaults to empty rather than null, so an unnamed task logs an empty name.
         */
        private String name = "";
        /**
         * Period and offset default to 0, so such a task runs once as soon as it starts, because
         * Scheduler reposts only when period is above 0.
         */
        private long period;
        private long offset;
        private Runnable taskWork;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder period(long periodMinutes) {
            this.period = periodMinutes;
            return this;
        }

        public Builder offset(long offsetMinutes) {
            this.offset = offsetMinutes;
            return this;
        }

        public Builder taskWork(Runnable taskWork) {
            this.taskWork = taskWork;
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
