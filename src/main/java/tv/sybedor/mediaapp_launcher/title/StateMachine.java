package tv.sybedor.mediaapp_launcher.title;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Table-driven state machine. Events are queued on the main thread's Handler, so postEvent is safe
 * from any thread; transitions, their handlers and stateChanged run on the main thread. An event
 * without a transition from the current state is ignored.
 */
public class StateMachine<S, E> {

    private static class Transition<S, E> {
        final S to;
        final IEventHandler<E> handler;

        Transition(S to, IEventHandler<E> handler) {
            this.to = to;
            this.handler = handler;
        }
    }

    private final Map<S, Map<E, Transition<S, E>>> transitions = new HashMap<>();
    @SuppressWarnings("unchecked")
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        handleEvent((E) message.obj);
        return true;
    });
    private volatile boolean started = false;
    private S currentState;

    public void addState(S from, E event, S to, IEventHandler<E> eventHandler) {
        Map<E, Transition<S, E>> fromState = transitions.get(from);
        if (fromState == null) {
            fromState = new HashMap<>();
            transitions.put(from, fromState);
        }
        fromState.put(event, new Transition<>(to, eventHandler));
    }

    public void setCurrentState(S state) {
        currentState = state;
    }

    public void start() {
        started = true;
    }

    /**
     * Drops the queued events; events posted until the next start are ignored.
     */
    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void postEvent(E event) {
        postEventDelayed(event, 0);
    }

    public void postEventDelayed(E event, long delayMs) {
        if (!started) {
            return;
        }
        // The message carries the event, so removeEvents can find it.
        handler.sendMessageDelayed(handler.obtainMessage(0, event), delayMs);
    }

    public void removeEvents(E event) {
        handler.removeMessages(0, event);
    }

    /**
     * Runs the transition for the event from the current state: the state changes first, then
     * stateChanged (only for a real change), then the transition's handler.
     */
    public void handleEvent(E event) {
        Map<E, Transition<S, E>> fromState = transitions.get(currentState);
        Transition<S, E> transition = fromState != null ? fromState.get(event) : null;
        if (transition == null) {
            return;
        }
        S oldState = currentState;
        currentState = transition.to;
        if (oldState != currentState) {
            stateChanged(oldState, currentState);
        }
        if (transition.handler != null) {
            transition.handler.handleEvent(event);
        }
    }

    /**
     * Hook for subclasses, called when the state really changes.
     */
    public void stateChanged(S oldState, S newState) {
    }
}
