package net.taldano.satellitemaps;

/**
 * Addresses of the app's backend and of the web pages it shows. BASE_URL is the one setting: here it
 * points at the backend stand-in (stubs/backend) on this machine.
 */
public class AppConfig {
    public static final String BASE_URL = "http://localhost:8360/";

    public static final String HOME_PAGE_URL = BASE_URL + "map.html";
    public static final String VIP_PROTOCOL_PAGE_URL = BASE_URL + "vip.html";
    public static final String HELP_PAGE_URL = BASE_URL + "help.html";
    public static final String PRIVACY_PAGE_URL = BASE_URL + "privacy.html";
    public static final String PROTOCOL_PAGE_URL = BASE_URL + "protocol.html";
    public static final String SHARE_URL = BASE_URL + "share.html";

    public static final String ICP_CODE = "YOUR_ICP_CODE";
}
