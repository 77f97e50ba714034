package com.cynovia.commercial.sales.cvp;

/**
 *
 * AppConfig is a class to store application configurations
 *
 */
@SuppressWarnings({"HardCodedStringLiteralCodeInspection", "StaticVariableMayNotBeInitialized"})
public final class AppConfig {

    public static String apiUrl = "https://api.sales-app.example/api/";

    // Host of the user guide (GuideDownloadStep) and the tutorial video (VideoStreamingActivity).
    public static String mediaUrl = "https://media.example/";

    public static String portalUrl = "https://www.sales-app.example";

    // Built once when the class is initialised, so a later change to portalUrl does not reach this
    // string. The %1$s placeholder takes the link text.
    public static String policyLinkHtml = "<a href=\"" + portalUrl + "/site/policy/type/app\">%1$s</a>";

    // Logging in PerformanceLogger happens only when this is true.
    public static boolean debugMode = false;
}
