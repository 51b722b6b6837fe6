/*
 * Runs the SDK end to end under Robolectric against a local sign-in service. It initializes the
 * controller on a host activity and starts login, then completes the login in the sign-in screen's
 * WebView. It then reads the local token and user info, exports the cookie, imports that same
 * value and logs out. Each step prints its result, so the output is the check. Every callback is
 * registered before the call it reports on, and the service is stopped last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.KingIdException;
import com.solvevia.kingidsdk.OnKingIdExportCookie;
import com.solvevia.kingidsdk.OnKingIdImportCookie;
import com.solvevia.kingidsdk.OnKingIdLoginCallback;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Browser;
import stubs.SignInServiceStub;

/**
 * The host app's part, run by the README's example command: signs in through the stand-in of the
 * sign-in service, reads the user's info, exports and imports the cookie and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class KingIdExample {

    @Test
    public void run() throws Exception {
        SignInServiceStub service = new SignInServiceStub();
        // The base URL property is set before the controller is initialized.
        System.setProperty("kingid.base_url", service.getBaseUrl());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getApplicationInfo().nonLocalizedLabel = "Example host";

        KingIdController controller = KingIdController.initialized(host, "example-client", "example-secret");
        controller.setOnKingIdLoginCallback(new OnKingIdLoginCallback() {
            public void onSuccess(AccessToken token) {
                System.out.println("login: success, token " + token.getAccessToken());
            }

            public void onFailed(KingIdException e) {
                System.out.println("login: failed " + e.getCode() + " " + e.getMessage());
            }
        });
        controller.login();
        // The screen that login() started is taken from the host's shadow and built, so its
        // WebView can be driven. The login callback fires from that screen's redirect handling.
        Intent screen = shadowOf(host).getNextStartedActivity();
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, screen).setup().get();
        Browser.signIn(activity.webView, "alice");

        System.out.println("checkTokenOnLocal: " + controller.checkTokenOnLocal());
        UserInfo user = controller.getUserInfo().getUserInfo();
        System.out.println("user info: id " + user.getUserId() + ", username " + user.getUsername() + ", email " + user.getEmail());

        // A one-element array lets the anonymous export callback hand its result out, since the
        // locals it captures must be effectively final.
        final CookieSync[] exported = new CookieSync[1];
        controller.setOnExportCookie(new OnKingIdExportCookie() {
            public void onSuccess(CookieSync cookieSync) {
                exported[0] = cookieSync;
                System.out.println("export cookie: " + cookieSync.getCookie());
            }

            public void onFailed(KingIdException e) {
                System.out.println("export cookie: failed " + e.getCode() + " " + e.getMessage());
            }
        });
        controller.setOnImportCookie(new OnKingIdImportCookie() {
            public void onSuccess(Boolean imported) {
                System.out.println("import cookie: " + imported);
            }

            public void onFailed(KingIdException e) {
                System.out.println("import cookie: failed " + e.getCode() + " " + e.getMessage());
            }
        });
        controller.exportCookie();
        // exported[0] holds a value only if the export callback has already run. If it is still
        // null, import reports a failure (code 105 in the tests) rather than a result.
        controller.importCookie(exported[0]);

        controller.logout();
        System.out.println("after logout, checkTokenOnLocal: " + controller.checkTokenOnLocal());
        service.stop();
    }
}
