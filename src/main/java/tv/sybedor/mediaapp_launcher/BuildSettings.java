/*
 * Fixes the build configuration and distribution type as compile-time constants, here release and
 * distribution, plus the file name of the package built.
 */
package tv.sybedor.mediaapp_launcher;

public class BuildSettings
{
	public static final int CONFIGURATION_RELEASE = 1;
	public static final int CONFIGURATION_DEBUG = 2;
	public static final int configuration = CONFIGURATION_RELEASE;

	public static final int BUILD_RC = 1;
	public static final int BUILD_DISTR = 2;
	public static final int BUILD_DEV = 3;
	public static final int build = BUILD_DISTR;

	public static final String buildFile = "MTSTVLauncher-manifest_21001.apk";
}
