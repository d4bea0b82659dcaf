/*
 * The callback that a StateMachine transition runs after the state has changed.
 */
package tv.sybedor.mediaapp_launcher.title;

public interface IEventHandler<E> {

    void handleEvent(E event);
}
