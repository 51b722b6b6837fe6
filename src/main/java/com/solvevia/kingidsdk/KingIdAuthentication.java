/*
 * Builds the service's page URLs for the WebView screens and makes its plain GET calls. Both take
 * the base URL from a fresh config that has only the debug flag set. The page builders return a
 * string without touching the network. getDeviceLogin, getUserInfo and logout block on the network
 * and return the raw body.
 */
package com.solvevia.kingidsdk;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's client of the sign-in service: the URIs of its pages and its HTTP calls, on the base URL
 * of {@link KingIdController.KingIdConfig#getBaseUrl()}.
 */
public class KingIdAuthentication {

    public static String login(String clientId, boolean disableAuthViaPhone, String appName, boolean debug, String language,
                               String encodedDeviceInfo, String appVersion, String timestamp, String clientSecret,
                               String packageName, String signature) {
        return baseUrl(debug) + "/login?client_id=" + encode(clientId)
                + "&disable_auth_via_phone=" + disableAuthViaPhone
                + "&app_name=" + encode(appName)
                + "&lang=" + encode(language)
                + "&device_info=" + encodedDeviceInfo
                + "&app_version=" + encode(appVersion)
                + "&timestamp=" + encode(timestamp)
                + "&package_name=" + encode(packageName)
                + "&signature=" + encode(signature);
    }

    public static String quickLogin(String deviceId, String clientId, String account, String code, String timestamp,
                                    boolean debug) {
        return baseUrl(debug) + "/quick-login?device_id=" + encode(deviceId)
                + "&client_id=" + encode(clientId)
                + "&account=" + encode(account)
                + "&code=" + encode(code)
                + "&timestamp=" + encode(timestamp);
    }

    public static String getDeviceLogin(String deviceId, String clientId, String protectId) {
        KingIdController controller = KingIdController.shared();
        // Here the debug flag comes from the shared controller; without a controller the non-debug
        // base URL is used.
        return get(baseUrl(controller != null && controller.isDebug()) + "/device-login?device_id=" + encode(deviceId)
                + "&client_id=" + encode(clientId) + "&protect_id=" + encode(protectId));
    }

    public static String getUserInfo(String accessToken, boolean debug) {
        return get(baseUrl(debug) + "/user-info?access_token=" + encode(accessToken));
    }

    public static String logout(boolean debug) {
        return get(baseUrl(debug) + "/logout");
    }

    private static String baseUrl(boolean debug) {
        KingIdController.KingIdConfig config = new KingIdController.KingIdConfig();
        config.setDebug(debug);
        return config.getBaseUrl();
    }

    private static String encode(String value) {
        // Null becomes an empty parameter, so the URL gets client_id= rather than client_id=null.
        return Uri.encode(value == null ? "" : value);
    }

    /** GET: the body of the answer, "" when the call fails. */
    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getInputStream throws for HTTP error statuses, so such answers also end up as "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                // The stream is closed before disconnect runs, on success and failure alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a 15-second timeout, gives "". ResponseUserInfo.convertToObj
            // turns that into null.
            return "";
        }
    }
}
