/*
 * Names the navigation and update actions that Router passes to the attached INavigator for
 * handling.
 */
package tv.sybedor.mediaapp_launcher.common;

public enum Command {

    BACK,
    TO_ROOT,
    TITLE,
    ALL_APPLICATIONS,
    ABOUT,
    ASK_UPDATE_LAUNCHER,
    ASK_UPDATE_MEDIAAPP,
    ASK_UPDATE_FIRMWARE,
    UPDATE_LAUNCHER,
    UPDATE_MEDIAAPP,
    UPDATE_FIRMWARE,
    MEDIAAPP,
    NETWORK_SETTINGS,
    TIME_SETTINGS,
    INSTALL_MEDIAAPP,
    CLOSE_ASK_UPDATE,

}
