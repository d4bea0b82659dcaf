/*
 * Checks two building blocks with Robolectric's main looper paused. StateMachine drops events
 * posted before start() and runs later events on the main thread, whichever thread posted them.
 * Scheduler runs a task first after its offset, then once per period, once more on demand, and
 * never after unregister. idleFor moves the looper's clock, so delayed messages and periodic tasks
 * fire without real waiting.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.sybedor.mediaapp_launcher.scheduler.Scheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Task;
import tv.sybedor.mediaapp_launcher.title.StateMachine;

/**
 * The rules the start path rests on: the state machine and the scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Advances the shadow main looper's clock by ms and runs each message due by then; the tests
     * rely on this instead of sleeping.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void stateMachineRunsEventsFromAnyThreadOnTheMainThreadAndReportsRealChangesOnly() throws Exception {
        List<String> calls = new ArrayList<>();
        StateMachine<String, String> machine = new StateMachine<String, String>() {
            @Override
            public void stateChanged(String oldState, String newState) {
                calls.add(oldState + "->" + newState);
            }
        };
        machine.addState("A", "go", "B", event -> calls.add("go on " + Thread.currentThread().getName()));
        machine.addState("B", "stay", "B", event -> calls.add("stay"));
        machine.setCurrentState("A");

        // Posted before start(), this event must not be queued; the size check right after also
        // shows nothing ran synchronously.
        machine.postEvent("go");
        assertEquals("not started: dropped", 0, calls.size());
        machine.start();
        // Posted from another thread, the event is expected to run on the main looper, so its
        // action records the main thread's name, not the name of other.
        Thread other = new Thread(() -> machine.postEvent("go"));
        other.start();
        other.join();
        machine.postEvent("stay");
        machine.postEvent("unknown");
        machine.postEventDelayed("stay", 1000);
        // The looper has run nothing yet, so removeEvents drops both the immediate and the delayed
        // "stay", and neither its action nor a B->B report appears; "unknown" has no transition
        // from B and adds nothing.
        machine.removeEvents("stay");
        idleFor(2000);
        // The expected order puts stateChanged before the transition's action.
        assertEquals(List.of("A->B", "go on " + Looper.getMainLooper().getThread().getName()), calls);
    }

    @Test
    public void schedulerRunsTasksAfterTheirOffsetThenEveryPeriodUntilUnregistered() {
        Scheduler scheduler = new Scheduler(null);
        List<Integer> runs = new ArrayList<>();
        // Offset and period are in minutes here: after 60 000 ms nothing has run, after 120 000 ms
        // (offset 2) one run, and ten minutes later (period 10) a second.
        Task task = new Task.Builder().id(1).name("T").period(10).offset(2).taskWork(() -> runs.add(1)).build();
        scheduler.register();
        scheduler.addTask(task);
        scheduler.startAll();
        idleFor(60_000);
        assertEquals(0, runs.size());
        idleFor(60_000);
        assertEquals(1, runs.size());
        idleFor(10 * 60_000);
        assertEquals(2, runs.size());
        // startOneTimeAll runs the task at once, apart from its period, so a single idle
        // millisecond brings the third run.
        scheduler.startOneTimeAll();
        idleFor(1);
        assertEquals(3, runs.size());
        // After unregister a whole hour, six periods, passes with no further run.
        scheduler.unregister();
        idleFor(60 * 60_000);
        assertEquals(3, runs.size());
    }
}
