/*
 * Forwards Commands to the attached INavigator; it starts with a no-op navigator, and after
 * dettach commands are dropped.
 */
package tv.sybedor.mediaapp_launcher.common;

public class Router {

    private INavigator navigator = command -> {};

    public void attach(INavigator navigator) {
        this.navigator = navigator;
    }

    public void dettach() {
        this.navigator = null;
    }

    public void putCommand(Command command){
        if (command == null || navigator == null) return;
        navigator.handleCommand(command);
    }
}
