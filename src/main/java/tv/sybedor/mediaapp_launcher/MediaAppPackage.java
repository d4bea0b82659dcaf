/*
 * Package name of the media app that the launcher starts, installs and updates.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppPackage {
    public static final String PACKAGE = "by.mts.tv_stb";
}
