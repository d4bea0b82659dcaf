/*
 * Gives each application variant a distinct integer id, 1 through 30, and holds in app the variant
 * this build runs as; other code, such as Clock, compares app against these ids to pick
 * variant-specific resources.
 */
package tv.sybedor.mediaapp_launcher;

public class ApplicationConfig
{
	/**
	 * These ids are not final, so they are not compile-time constants and cannot serve as switch
	 * case labels, which is why callers compare them with if chains.
	 */
	public static int APPLICATION_SMOTRESHKA = 1;
    public static int APPLICATION_ACTIVTV = 2;
    public static int APPLICATION_ALMATV = 3;
    public static int APPLICATION_SEVENSKYTV = 4;
    public static int APPLICATION_TELEKARTA = 5;
    public static int APPLICATION_ALTELTV = 6;
    public static int APPLICATION_CELLCARDTV = 7;
    public static int APPLICATION_BEELINETV = 8;
    public static int APPLICATION_TELE2TV = 9;
    public static int APPLICATION_KTTV = 10;
    public static int APPLICATION_MTSTV = 11;
    public static int APPLICATION_MTSHOTELS = 12;
    public static int APPLICATION_TATTELEKOMTV = 13;
    public static int APPLICATION_BEETV = 14;
    public static int APPLICATION_TTKTV = 15;
    public static int APPLICATION_RZD = 16;
    public static int APPLICATION_BEELINEAMTV = 17;
    public static int APPLICATION_OTV = 18;
    public static int APPLICATION_ALMAGROUP = 19;
    public static int APPLICATION_NTVPLUS = 20;
    public static int APPLICATION_GALAMTV = 21;
    public static int APPLICATION_VIRGIN = 22;
    public static int APPLICATION_UFANET = 23;
    public static int APPLICATION_AKADOTV = 24;
    public static int APPLICATION_ZELENAYATV = 25;
    public static int APPLICATION_QWERTY = 26;
    public static int APPLICATION_MGTS = 27;
    public static int APPLICATION_GPM = 28;
    public static int APPLICATION_CHANNELONE = 29;
	public static int APPLICATION_TNT = 30;
    /**
     * Also not final, so every comparison reads its current value; it defaults to id 11, one of
     * the three variants that Clock gives dedicated typefaces.
     */
    public static int app = APPLICATION_MTSTV;
}
