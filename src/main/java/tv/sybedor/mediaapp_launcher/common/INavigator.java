package tv.sybedor.mediaapp_launcher.common;

/**
 * Receives the commands that Router passes on.
 */
public interface INavigator {

    void handleCommand(Command command);
}
