/*
 * Drives KingIdController under Robolectric against a local SignInServiceStub, whose address
 * reaches the SDK through the kingid.base_url system property. Each test gets a new host activity
 * and cleared controller statics, so no test sees another's controller or quick-login code. The
 * sign-in screen the controller starts is opened by hand from the recorded intent. Browser then
 * plays the page, so the outcome lands on the shared Results.Login queue.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.UserInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Browser;
import stubs.SignInServiceStub;

/** The host app's calls, against the stand-in of the sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SignInServiceStub service;
    private AppCompatActivity host;
    /**
     * JUnit builds a new test object for each test method, so every test starts with an empty
     * login queue.
     */
    private final Results.Login login = new Results.Login();

    @Before
    public void setUp() throws Exception {
        // instance and code are static and would otherwise carry the previous test's controller
        // and quick-login code into this one.
        KingIdController.instance = null;
        KingIdController.code = null;
        service = new SignInServiceStub();
        // Set before any controller is built. settingsReachTheLoginUriAndTheScreen clears it to
        // see the SDK's default address.
        System.setProperty("kingid.base_url", service.getBaseUrl());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getApplicationInfo().nonLocalizedLabel = "Host app";
    }

    @After
    public void tearDown() {
        service.stop();
        // Cleared so that no later test in the same JVM reaches this stopped server.
        System.clearProperty("kingid.base_url");
    }

    private KingIdController initialized() {
        // Every controller used here reports sign-ins to the same login queue.
        return KingIdController.initialized(host, "client-1", "secret-1").setOnKingIdLoginCallback(login);
    }

    /** Opens the screen that the controller started, as Android does. */
    private KingIdAuthenActivity startedScreen() throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // It is null if the controller started nothing, which makes the next line throw
        // NullPointerException.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Class<? extends KingIdAuthenActivity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(KingIdAuthenActivity.class);
        // setup() runs the screen's lifecycle up to resume, which is when it loads its URI into
        // webView for Browser to read.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void signIn(KingIdController controller, String account) throws Exception {
        controller.login();
        // Browser fills the form with account and passes the redirect to the screen's WebView
        // client, which delivers the result to login.
        Browser.signIn(startedScreen().webView, account);
    }

    @Test
    public void initializedGivesTheSharedInstanceAndRefusesEmptyCredentials() {
        assertSame(initialized(), KingIdController.shared());
        try {
            // Empty credentials are refused with a NullPointerException whose message is the
            // matching string resource. The AssertionError fires only if no exception came.
            KingIdController.initialized(host, "", "secret-1");
            throw new AssertionError("empty client id taken");
        } catch (NullPointerException e) {
            assertEquals(host.getString(R.string.str_error_clientid_empty), e.getMessage());
        }
        try {
            KingIdController.initialized(host, "client-1", "");
            throw new AssertionError("empty client secret taken");
        } catch (NullPointerException e) {
            assertEquals(host.getString(R.string.str_error_clientsecret_empty), e.getMessage());
        }
    }

    @Test
    public void settingsReachTheLoginUriAndTheScreen() throws Exception {
        // Without the property the SDK builds the login URI on its built-in address, which the
        // first assertion checks.
        System.clearProperty("kingid.base_url");
        initialized().setLanguageDisplay(KingIdController.VI).setDisableAuthViaPhone(true).setDebug(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).setDisableExitLogin(true);
        KingIdController.shared().login();
        KingIdAuthenActivity screen = startedScreen();
        String uri = screen.getIntent().getStringExtra("URI");
        assertTrue(uri, uri.startsWith("https://auth.sso-staging.example/login?client_id=client-1&disable_auth_via_phone=true"));
        // The & on both sides shows lang is neither the first nor the last parameter.
        assertTrue(uri, uri.contains("&lang=vi&"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // With setDisableExitLogin(true), back does not finish the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loginStoresTheTokenAndTheCookieForPartners() throws Exception {
        KingIdController controller = initialized();
        controller.login();
        KingIdAuthenActivity screen = startedScreen();
        // login() sends ACTION_TYPE 1, while changePassword() sends 2 to the same screen.
        assertEquals(1, screen.getIntent().getIntExtra("ACTION_TYPE", 0));
        Browser.signIn(screen.webView, "alice");
        AccessToken token = (AccessToken) login.next();
        // The token delivered to the callback is also the one stored for the host context.
        assertEquals(token.getAccessToken(), AccessToken.getCurrentAccessToken(host).getAccessToken());
        assertTrue(screen.isFinishing());
        // By now Browser has put the stub's sessionId and DI cookies into CookieManager.
        assertTrue(controller.hasSyncedCookie());
        assertEquals("alice", controller.getUserInfo().getUserInfo().getUsername());
    }

    @Test
    public void changePasswordOpensTheSameScreenWithActionType2() throws Exception {
        initialized().changePassword();
        KingIdAuthenActivity screen = startedScreen();
        assertEquals(2, screen.getIntent().getIntExtra("ACTION_TYPE", 0));
        Browser.signIn(screen.webView, "alice");
        assertTrue(login.next() instanceof AccessToken);
    }

    @Test
    public void quickLoginSignsInAnAccountOfThisDevice() throws Exception {
        KingIdController controller = initialized();
        signIn(controller, "alice");
        login.next();
        // getArrayAccount also leaves the device's one-time code in KingIdController.code, which
        // quickLogin needs.
        JSONArray accounts = controller.getArrayAccount();
        assertEquals("alice", accounts.getString(0));
        // Logging out clears the local token, so the later checkTokenOnLocal can only pass through
        // the quick login.
        controller.logout();
        controller.quickLogin(accounts.getString(0), null);
        // The account is null because the quick-login URI already names it.
        Browser.signIn(startedScreen().webView, null);
        assertTrue(login.next() instanceof AccessToken);
        assertTrue(controller.checkTokenOnLocal());
    }

    @Test
    public void signInErrorsReachTheLoginCallback() throws Exception {
        KingIdController controller = initialized();
        controller.quickLogin("alice", null); // no account list asked yet: no code
        assertEquals(300, login.nextCode());

        controller.getArrayAccount();
        // The stub removes the real code and then finds this one wrong, so it redirects with
        // error_code 401.
        KingIdController.code = "not-issued";
        controller.quickLogin("alice", null);
        Browser.signIn(startedScreen().webView, null);
        assertEquals(401, login.nextCode());

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login fails with 503 before any screen starts, which the null
        // intent then confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.login();
        assertEquals(503, login.nextCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void tokenChecksAskTheService() throws Exception {
        KingIdController controller = initialized();
        Results<UserInfo> userInfo = new Results<>();
        // With nothing stored, the server check reports 404 and getUserInfo reports 500.
        assertFalse(controller.checkTokenOnLocal());
        controller.checkTokenOnServer(userInfo);
        assertEquals(404, userInfo.nextCode());
        controller.getUserInfo(userInfo);
        assertEquals(500, userInfo.nextCode());

        // The stub never issued this token, so /user-info answers HTTP 200 with signal 0 and
        // error_code 401 in the body. The SDK reads the error from the body.
        AccessToken.setAccessToken(host, new AccessToken("not-issued"));
        controller.getUserInfo(userInfo);
        assertEquals(401, userInfo.nextCode());
        // The cached user info keeps the failed answer's signal 0.
        assertEquals(0, controller.getUserInfo().getSignal());

        signIn(controller, "bob");
        login.next();
        // After a real sign-in the stub knows the stored token, so the server check yields its
        // user.
        controller.checkTokenOnServer(userInfo);
        assertEquals("bob", ((UserInfo) userInfo.next()).getUsername());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        KingIdController controller = initialized();
        signIn(controller, "alice");
        login.next();
        controller.logout();
        assertFalse(controller.checkTokenOnLocal());
        // Logout removes the stub's cookies from CookieManager as well as the local token.
        assertNull(CookieManager.getInstance().getCookie(SignInServiceStub.COOKIE_DOMAIN));

        signIn(controller, "alice");
        login.next();
        Results<String> logout = new Results<>();
        controller.logoutAsync(logout);
        // The stub's body says "logged out", so this message comes from the SDK itself, not from
        // the service.
        assertEquals("Logout successfully.", logout.next());
        assertFalse(controller.checkTokenOnLocal());
        assertNull(CookieManager.getInstance().getCookie(SignInServiceStub.COOKIE_DOMAIN));
        // With the server stopped the request cannot connect, and logoutAsync reports 404.
        service.stop();
        controller.logoutAsync(logout);
        assertEquals(404, logout.nextCode());
    }
}
