/*
 * Public static fields hold default settings that any code can read or change without an instance,
 * and changes are seen process-wide.
 */
package ai.lorletro.unity;

public class LorletroSetting {
    public static boolean sdkEnabled = false;
    public static String appToken = "YOUR_LORLETRO_APP_TOKEN";
    public static String appName = "aquapark";
    public static boolean allowEveryCountryEnabled = true;
    public static String countryAllowlist = "";
    public static boolean autoStartTrackingEnabled = true;
    public static int logLevel = 3;
    /**
     * Measured in seconds, so the default of 300 equals five minutes.
     */
    public static int sessionTimeoutSeconds = 300;
}
