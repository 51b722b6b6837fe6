/*
 * Hosts the service's sign-in pages in a WebView and turns the service's final redirect into the
 * login result. On success it stores the token and saves the session cookie, encrypted with the
 * device id. It then calls the login callback registered on the shared controller and closes. Its
 * orientation, config and back-button rule all come from the shared controller.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieCipher;
import app.cookiesync.DeviceHelper;
import app.cookiesync.Logger;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.entities.AccessToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Sign-in screen (login, change password): loads the service's page of the extra URI in a WebView; the
 * service redirects to its callback with access_token, or with error_code and message.
 */
public class KingIdAuthenActivity extends AppCompatActivity {
    public static final String TAG = "KingIdAuthenActivity";
    /**
     * Public so that code outside the screen can drive the page, as the example does.
     */
    public WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(KingIdController.shared().orientation());
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback URL; other URLs load
                // as usual.
                return onRedirect(url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URI"));
    }

    public final boolean onRedirect(String url) {
        Map<String, String> query;
        try {
            URL redirect = new URL(url);
            // Only a path ending in /callback is handled: /auth/callback?access_token=t1 is
            // handled, while /login is left to the WebView.
            if (!redirect.getPath().endsWith("/callback")) return false;
            query = DeviceHelper.parseQuery(redirect);
        } catch (MalformedURLException e) {
            return false;
        }
        KingIdController controller = KingIdController.shared();
        OnKingIdLoginCallback callback = KingIdController.KingIdConfig.getLoginCallbackOf(controller.getConfig());
        String token = query.get("access_token");
        if (TextUtils.isEmpty(token)) {
            int code = 400;
            try {
                // parseInt throws on a missing or non-numeric error_code, which leaves 400;
                // error_code=401 gives 401.
                code = Integer.parseInt(query.get("error_code"));
            } catch (NumberFormatException e) {
                // the service gave no code
            }
            if (callback != null) callback.onFailed(new KingIdException(code, query.get("message")));
        } else {
            AccessToken accessToken = new AccessToken(token);
            // The token is persisted before onSuccess, so the host can already read it inside the
            // callback.
            AccessToken.setAccessToken(this, accessToken);
            saveSessionCookie(controller);
            if (callback != null) callback.onSuccess(accessToken);
        }
        // The screen closes on both outcomes once the redirect is handled.
        finish();
        return true;
    }

    /** Keeps the sign-in cookie for partner apps, encrypted as exportCookie does. */
    public final void saveSessionCookie(KingIdController controller) {
        KingIdController.KingIdConfig config = controller.getConfig();
        // The cookie is read from the debug or the release domain, following the config's debug
        // flag. If there is no cookie, nothing is stored.
        String cookie = CookieManager.getInstance().getCookie(config.isDebug() ? ".sso-staging.example" : ".sso-portal.example");
        if (TextUtils.isEmpty(cookie)) return;
        try {
            String cookieEncrypt = CookieCipher.encrypt(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), cookie);
            // Updates the stored cookie when one exists; otherwise inserts one.
            if (controller.hasSyncedCookie()) {
                controller.updateCookieSync(cookieEncrypt);
            } else {
                controller.insertCookieSync(cookieEncrypt);
            }
        } catch (Exception e) {
            // A failure is logged and dropped, so sign-in still succeeds without a saved cookie.
            Logger.log(TAG, "cookie not saved: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // When exit is disabled, back is ignored and the screen stays until the service redirects.
        if (!KingIdController.shared().isDisableExitLogin()) {
            super.onBackPressed();
        }
    }
}
