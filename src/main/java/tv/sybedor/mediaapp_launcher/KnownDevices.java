/*
 * Identifies set-top box hardware from android.os.Build and picks how the launcher may install
 * apps on it. Most methods split Build.DISPLAY on single spaces and use the first three tokens.
 * Token 0 is the board name, token 1 is compared against chip strings and token 2 is read as the
 * firmware number. A device counts as known only when DISPLAY has at least three tokens and
 * MANUFACTURER equals LIFESTREAM exactly. Otherwise the group checks return false, getModel
 * returns UNKNOWN and getAppInstallMethod falls back to PACKAGE_INSTALLER.
 */
package tv.sybedor.mediaapp_launcher;

import android.os.Build;

public class KnownDevices {

    @SuppressWarnings("unused")
    static private final String TAG = "tv.sybedor.mediaapp_launcher.KnownDevices";

    /**
     * Hardware models that getModel can report. Several board names, under different brand
     * prefixes, collapse onto one model. UNKNOWN covers every unmatched or non-matching device.
     */
    public enum Model {
        BOXN1,
        BOX110,
        BOX111,
        BOX212,
        BOX212L,
        BOX213,
        BOX213L,
        BOX213LA,
        BOX213LR3,
        BOX214,
        BOX303NA,
        BOX310NA,
        BOX313MA,
        BOX323L,
        BOX412NA,
        BOX413NA,

        UNKNOWN
    }

    /**
     * Install strategies chosen per model by getAppInstallMethod.
     */
    public enum AppInstallMethod {
        PACKAGE_INSTALLER,
        PM_INSTALL_WITH_SU,
        PM_INSTALL_WITH_SYSTEM_KEY,
    }

    private static final String LIFESTREAM = "Lifestream";

    private static final String MTSTVBOX = "mtstvbox";
    private static final String MTSTVBOX_213 = "mtstvbox213";
    private static final String MTSTVBOX_213_L = "mtstvbox213L";

    private static final String SMBOX_110 = "smbox110";
    private static final String SMBOX_111 = "smbox111";
    private static final String SMBOX_212 = "smbox212";
    private static final String SMBOX_212_L = "smbox212L";
    private static final String SMBOX_213 = "smbox213";
    private static final String SMBOX_213_L = "smbox213L";

    private static final String SMBOX_213_LA = "smbox213LA";

    private static final String SMBOX_313_MA = "smbox313MA";

    private static final String AKADOBOX_213_LA = "akadobox213LA";
    private static final String MGTSBOX_213_LA = "mgtsbox213LA";
    private static final String MTSTVBOX_213_LA = "mtstvbox213LA";
    private static final String SMBOX_412_NA = "smbox412NA";
    private static final String SMBOX_413_NA = "smbox413NA";
    private static final String SMBOX_N_1= "smboxn1";
    private static final String SMBOX_323_L = "smbox323L";
    private static final String TTKBOX_213_L = "ttkbox213L";
    private static final String VCBOX_213_L = "vcbox213L";
    private static final String SMBOX_303_NA = "smbox303NA";
    private static final String SMBOX_310_NA = "smbox310NA";

    private static final String VCBOX_213_LA = "vcbox213LA";
    private static final String SUNCHIP = "sunchip";
    private static final String SUNCHIP_DB = "sunchip-db";
    private static final String TTKBOX_213 = "ttkbox213";
    private static final String TTKBOX_214 = "ttkbox214";
    private static final String ALMABOX_213_LR3 = "almabox213LR3";
    private static final String ALMABOX_213_LA = "almabox213LA";

    private static final String SUNCHIP_FACTORY = "sunchip";
    private static final String OURSTONE_FACTORY = "ourstone";
    private static final String REDBOX_FACTORY = "redbox";

    /**
     * Decides whether pm install may be used by checking in a fixed order. The two exclusion
     * checks run before any box group matches, so an excluded board returns false even when it
     * also belongs to an allowed group.
     */
    static public boolean canUsePMInstall() {

        if (canUseSunchipSilentInstall()) {
            return false;
        }

        // For example, DISPLAY "smbox213LA x y" on a matching manufacturer makes
        // forcePackageInstaller true, so this returns false even though isSmotreshkaBox would also
        // accept that board.
        if (forcePackageInstaller()) {
            return false;
        }

        if (isSmotreshkaBox()) {
            return true;
        }

        if (isSmotreshkaBoxFromNAG()) {
            return true;
        }

        if (isMTSBox()) {
            return true;
        }

        if (isTTKBox()) {
            return true;
        }

        if (isVirginBox()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false unconditionally, so canUsePMInstall always moves on to the next check.
     */
    static public boolean canUseSunchipSilentInstall() {
        return false;
    }

    static public boolean forcePackageInstaller() {

        // split(" ") splits on single spaces only. With fewer than three tokens, for example a
        // DISPLAY with no spaces, the device is treated as unknown before the manufacturer is
        // read.
        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        // compareTo returning 0 means the strings are exactly equal, case included. Any other
        // manufacturer string rejects the device.
        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return false;
        }

        if (BOARD[0].compareTo(SMBOX_213_LA) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the listed board names in token 0. The match is exact and case-sensitive, so
     * "smbox213la" is not accepted.
     */
    static public boolean isSmotreshkaBox() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return false;
        }

        if (BOARD[0].compareTo(SMBOX_110) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_111) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_212) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_212_L) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_213) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_213_L) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_213_LA) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(SMBOX_313_MA) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same guards as the other group checks, but accepts only the single board name SMBOX_N_1.
     */
    static public boolean isSmotreshkaBoxFromNAG() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        // equals here behaves like the compareTo(...) != 0 form used in the sibling methods.
        if (!android.os.Build.MANUFACTURER.equals(LIFESTREAM)) {
            return false;
        }

        if (BOARD[0].compareTo(SMBOX_N_1) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the four MTSTVBOX board names. Each of them also maps to a model in getModel.
     */
    static public boolean isMTSBox() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return false;
        }

        if (BOARD[0].compareTo(MTSTVBOX) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(MTSTVBOX_213) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(MTSTVBOX_213_L) == 0) {
            return true;
        }

        if (BOARD[0].compareTo(MTSTVBOX_213_LA) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the three TTK board names. TTKBOX_214 is the only board that getModel maps to
     * BOX214.
     */
    static public boolean isTTKBox() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return false;
        }

        if (BOARD[0].compareTo(TTKBOX_213) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(TTKBOX_213_L) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(TTKBOX_214) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the two VCBOX board names.
     */
    static public boolean isVirginBox() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }

        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return false;
        }

        if (BOARD[0].compareTo(VCBOX_213_L) == 0) {
            return true;
        }
        if (BOARD[0].compareTo(VCBOX_213_LA) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks the manufacturer before splitting, the reverse of the other methods. The result is
     * the same: "" unless both guards pass, otherwise token 0.
     */
    static public String getLifestreamDevicesName() {

        if (android.os.Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return "";
        }

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return "";
        }
        return BOARD[0];
    }

    /**
     * Translates token 0 into a Model. Any device failing the token-count or manufacturer guard,
     * or naming an unlisted board, yields UNKNOWN.
     */
    static public Model getModel() {

        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return Model.UNKNOWN;
        }
        if (!LIFESTREAM.equals(android.os.Build.MANUFACTURER)) {
            return Model.UNKNOWN;
        }

        // A String switch compares with equals, so matching is exact and case-sensitive. Grouped
        // cases merge brands: "mtstvbox" and "smbox110" both give BOX110, and six different 213LA
        // board names all give BOX213LA.
        switch (BOARD[0]) {
            case SMBOX_111:
                return Model.BOX111;
            case SMBOX_110:
            case MTSTVBOX:
                return Model.BOX110;
            case SMBOX_212:
                return Model.BOX212;
            case SMBOX_212_L:
                return Model.BOX212L;
            case SMBOX_213:
            case MTSTVBOX_213:
            case TTKBOX_213:
                return Model.BOX213;
            case SMBOX_213_L:
            case MTSTVBOX_213_L:
            case TTKBOX_213_L:
            case VCBOX_213_L:
                return Model.BOX213L;
            case SMBOX_213_LA:
            case MTSTVBOX_213_LA:
            case ALMABOX_213_LA:
            case VCBOX_213_LA:
            case AKADOBOX_213_LA:
            case MGTSBOX_213_LA:
                return Model.BOX213LA;
            case ALMABOX_213_LR3:
                return Model.BOX213LR3;
            case TTKBOX_214:
                return Model.BOX214;
            case SMBOX_303_NA:
                return Model.BOX303NA;
            case SMBOX_310_NA:
                return Model.BOX310NA;
            case SMBOX_313_MA:
                return Model.BOX313MA;
            case SMBOX_323_L:
                return Model.BOX323L;
            case SMBOX_412_NA:
                return Model.BOX412NA;
            case SMBOX_413_NA:
                return Model.BOX413NA;
            case SMBOX_N_1:
                return Model.BOXN1;
            default:
                return Model.UNKNOWN;
        }
    }

    /**
     * Chooses the install method from getModel's result. Every UNKNOWN device ends in the default
     * branch and uses PACKAGE_INSTALLER. All listed models use one of the two pm-based methods.
     */
    static public AppInstallMethod getAppInstallMethod() {
        AppInstallMethod method;
        switch (getModel()) {
            case BOXN1:
            case BOX110:
            case BOX111:
            case BOX212:
            case BOX212L:
                method = AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX213:
            case BOX213LA:
            case BOX213L:
                method = AppInstallMethod.PM_INSTALL_WITH_SU;
                if (SUNCHIP_DB.equals("default") || SUNCHIP.equals("default")) {
                    method = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                }
                break;
            case BOX213LR3:
                method = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX303NA:
            case BOX310NA:
            case BOX323L:
            case BOX313MA:
                method = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX412NA:
            case BOX413NA:
                method = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            // BOX214 normally needs the system key. It switches to su only when DISPLAY's first
            // three tokens equal TTKBOX_214, SUNCHIP_FACTORY and the given string exactly.
            case BOX214:
                method = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                if (compareModel(TTKBOX_214, SUNCHIP_FACTORY, "20171026", "default")) {
                    method = AppInstallMethod.PM_INSTALL_WITH_SU;
                }
                break;
            default:
                method = AppInstallMethod.PACKAGE_INSTALLER;
        }
        return method;
    }

    /**
     * True only when all three DISPLAY tokens equal the fixed board, chip and firmware strings in
     * the return expression. Any extra or different token value gives false.
     */
    public static boolean isTTK213LSunchip20170605() {
        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }
        if (!LIFESTREAM.equals(android.os.Build.MANUFACTURER)) {
            return false;
        }
        return TTKBOX_213_L.equals(BOARD[0]) &&
                SUNCHIP.equals(BOARD[1]) &&
                "20170605".equals(BOARD[2]);
    }

    /**
     * Returns true when DISPLAY's first three tokens equal model, chip and date, in that order.
     * The flavor argument is not compared with DISPLAY. It must itself be the text "default", and
     * any other value makes the result false. Tokens after the third are ignored.
     */
    static public boolean compareModel(String model, String chip, String date, String flavor) {
        final String BOARD[] = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return false;
        }
        if (!LIFESTREAM.equals(android.os.Build.MANUFACTURER)) {
            return false;
        }
        return model.equals(BOARD[0]) &&
                chip.equals(BOARD[1]) &&
                date.equals(BOARD[2]) &&
                flavor.equals("default");
    }

    /**
     * Parses token 2 as a decimal int, so "a b 123" gives 123. A non-numeric token such as "a b x"
     * throws NumberFormatException and gives 0, as does a value outside the int range. No
     * manufacturer check is made.
     */
    static public int getFirmwareVersion() {
        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return 0;
        }
        try {
            return Integer.parseInt(BOARD[2]);
        } catch (NullPointerException | NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * Like getLifestreamDevicesName but without the manufacturer check, so any device whose
     * DISPLAY has three or more tokens returns token 0.
     */
    static public String getBrandedModel() {
        final String[] BOARD = android.os.Build.DISPLAY.split(" ");
        if (BOARD.length < 3) {
            return "";
        }
        return BOARD[0];
    }
}
