package app.config;

/**
 * Server addresses. MApplication replaces them at start with the ones saved in the "debugconfig"
 * preferences (AppUtils.getDebugBaseUrl / getDebugLoginUrl), and DebugActivity edits them.
 * baseUrl and loginUrl end with "/": pages and images append their path to them
 * ("client/getcardimg/…", "register"). CardApiClient appends "/v2_…" to its base, so it is given
 * baseUrlWithoutSlash.
 */
public class ApiConfig {

    public static String baseUrl = "http://localhost:8080/";

    public static String baseUrlWithoutSlash = baseUrl.substring(0, baseUrl.length() - 1);

    public static String appUrl = baseUrl + "app/";

    public static String clientJsonUrl = baseUrl + "clientjson";

    public static String homeUrl = baseUrl;

    public static String loginUrl = "http://localhost:8080/";

    public static String registerUrl = loginUrl + "register";

    public static String forgotPasswordUrl = loginUrl + "forgotpassword";
}
