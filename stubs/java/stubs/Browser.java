/*
 * Makes one request and stops there: unlike a WebView, it never loads the Location page and only
 * passes it to the client's shouldOverrideUrlLoading.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser part of a WebView, which loads nothing under Robolectric: fetches the sign-in
 * page that the WebView was given, its form filled with an account, keeps the cookies it sets in CookieManager
 * and hands the URL it redirects to to the WebView's client, as a WebView does.
 */
public class Browser {

    /** account: what the page's form is filled with, or null where the page's URI names the account. */
    public static String signIn(WebView webView, String account) throws IOException {
        String form = account == null ? "" : "&account=" + URLEncoder.encode(account, StandardCharsets.UTF_8);
        URL page = new URL(shadowOf(webView).getLastLoadedUrl() + form);
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                CookieManager.getInstance().setCookie(cookie.replaceAll(".*Domain=([^;]*).*", "$1"), cookie);
            }
        }
        String location = connection.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        return location;
    }
}
