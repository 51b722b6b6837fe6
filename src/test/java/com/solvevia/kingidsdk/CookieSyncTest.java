/*
 * Covers the cookie round trip between this app and partner apps. It tests export and import on
 * one device, the failure codes import gives, and sync taking a newer partner cookie. It also
 * tests the dialog and grant screen used when a partner refuses access. Each test starts from a
 * fresh controller with one partner package and a stored device id, and reads callback results
 * back through the Results recorders.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.cookiesync.CookieCipher;
import app.cookiesync.DeviceHelper;

import com.solvevia.kingidsdk.entities.CookieSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The sign-in cookie exported, imported and synced with partner apps, and the grant screen. */
@RunWith(RobolectricTestRunner.class)
public class CookieSyncTest {
    private static final String DOMAIN = ".sso-portal.example";
    private static final String PARTNER = "com.example.partnerapp.dev";
    private AppCompatActivity host;
    private KingIdController controller;
    private String deviceId;
    /**
     * Set as the sync callback: next reads a result back, and nextCode reads a failure code.
     */
    private final Results.Sync sync = new Results.Sync();

    @Before
    public void setUp() {
        KingIdController.instance = null;
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        controller = KingIdController.initialized(host, "client-1", "secret-1").setOnKingIdSyncCookieCallback(sync)
                .setListPackageProvider(new ArrayList<>(Collections.singletonList(PARTNER)));
        // Makes and stores the device id first, so cookies can be encrypted with it and carry it
        // as DI.
        deviceId = DeviceHelper.getDeviceId(null, host);
    }

    @Test
    public void exportedCookieIsImportedOnTheSameDevice() throws Exception {
        Results.Export export = new Results.Export();
        Results.Import imported = new Results.Import();
        controller.setOnExportCookie(export).setOnImportCookie(imported);
        CookieManager.getInstance().setCookie(DOMAIN, "sessionId=s1");
        // The import tests show that a cookie lacking either a sessionId or a matching DI is
        // refused, so both are set here.
        CookieManager.getInstance().setCookie(DOMAIN, "DI=" + deviceId);
        controller.exportCookie();
        CookieSync cookieSync = (CookieSync) export.next();
        // The export holds cipher text, so the session value is not visible in it.
        assertFalse(cookieSync.getCookie().contains("sessionId"));

        // Clearing the cookies first shows that the import, not leftover state, restores the
        // session.
        CookieManager.getInstance().removeAllCookies(null);
        controller.importCookie(cookieSync);
        assertEquals(true, imported.next());
        assertTrue(CookieManager.getInstance().getCookie(DOMAIN).contains("sessionId=s1"));
    }

    @Test
    public void importRefusesCookiesThatAreNotThisDevicesSession() throws Exception {
        Results.Import imported = new Results.Import();
        controller.setOnImportCookie(imported);
        // Codes by cause: 105 for no cookie; 104 when decryption fails or the DI belongs to
        // another device; 103 when no session cookie is present.
        controller.importCookie(null);
        assertEquals(105, imported.nextCode());
        controller.importCookie(new CookieSync("not encrypted"));
        assertEquals(104, imported.nextCode());
        controller.importCookie(new CookieSync(CookieCipher.encrypt("another-device", "sessionId=s1; DI=" + deviceId)));
        assertEquals(104, imported.nextCode());
        controller.importCookie(new CookieSync(CookieCipher.encrypt(deviceId, "sessionId=s1; DI=another-device")));
        assertEquals(104, imported.nextCode());
        // This text lacks both sessionId and DI yet gives 103, so the session check runs before
        // the device check.
        controller.importCookie(new CookieSync(CookieCipher.encrypt(deviceId, "theme=dark")));
        assertEquals(103, imported.nextCode());
    }

    @Test
    public void syncTakesThePartnersNewerCookie() throws Exception {
        controller.insertCookieSync(CookieCipher.encrypt(deviceId, "sessionId=old"));
        String partnerCookie = CookieCipher.encrypt(deviceId, "sessionId=new; DI=" + deviceId);
        // The partner row is dated a minute ahead, so it is newer than the own row just inserted.
        PartnerApps.serve(PARTNER, new CookieSyncContentProvider(), "cookie_sync", partnerCookie, System.currentTimeMillis() + 60000);
        controller.syncCookie();
        assertEquals(true, sync.next());
        // The partner's cipher text is copied unchanged into this app's own table, and its cookie
        // is set in the WebView cookie store.
        assertEquals(partnerCookie, PartnerApps.latest(PartnerApps.uri(host.getPackageName(), "cookie_sync")));
        assertTrue(CookieManager.getInstance().getCookie(DOMAIN).contains("sessionId=new"));
    }

    @Test
    public void syncFailsWithNoCookieAnywhere() throws Exception {
        // The partner is registered with no row, and this app has none either.
        PartnerApps.serve(PARTNER, new CookieSyncContentProvider(), "cookie_sync", null, 0L);
        controller.syncCookie();
        assertEquals(106, sync.nextCode());

        controller.setListPackageProvider(new ArrayList<>());
        controller.syncCookie(); // no partner app to ask: nothing to sync
        // With no partner the callback is never called, so nothing is recorded.
        assertNull(sync.next(0));
    }

    @Test
    public void syncAsksForAccessWhenThePartnerRefuses() throws Exception {
        controller.insertCookieSync(CookieCipher.encrypt(deviceId, "sessionId=own"));
        PartnerApps.serve(PARTNER, new CookieSyncContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Throwing SecurityException makes this partner act like one that has not granted
                // access.
                throw new SecurityException("not granted");
            }
        }, "cookie_sync", null, 0L);
        controller.syncCookie();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult grant = shadowOf(host).getNextStartedActivityForResult();
        // The negative button opens the partner's grant screen for result code 200, naming this
        // package.
        assertEquals(200, grant.requestCode);
        assertEquals(PARTNER, grant.intent.getComponent().getPackageName());
        assertEquals(KingIdGrantPassiveActivity.class.getName(), grant.intent.getComponent().getClassName());
        assertEquals(host.getPackageName(), grant.intent.getStringExtra("package"));

        controller.syncCookie();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button lets the sync end in success despite the refusal.
        assertEquals(true, sync.next());
    }

    /** Records the grants that the screen makes. */
    public static class GrantScreen extends KingIdGrantPassiveActivity {
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Records each call as package, URI and mode flags instead of granting.
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    @Test
    public void grantScreenGrantsTheAskingPackage() {
        Intent intent = new Intent(host, GrantScreen.class).putExtra("package", "com.example.asking");
        GrantScreen screen = Robolectric.buildActivity(GrantScreen.class, intent).setup().get();
        // The calling package is set after setup and is still checked, because the check runs
        // after the screen's delay.
        shadowOf(screen).setCallingPackage("com.example.asking");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen shows a dialog and acts after a delay; idling for 3 seconds lets that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Read flag 1 OR write flag 2 gives mode 3 for each grant.
        int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        String authority = "content://" + host.getPackageName() + ".CookieSyncContentProvider/";
        assertEquals(List.of("com.example.asking " + authority + "cookie_sync " + readWrite,
                "com.example.asking " + authority + "device " + readWrite), screen.grants);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Without a package extra, or with one that differs from the caller, the screen finishes
        // with no grants and no result intent.
        for (Intent other : List.of(new Intent(host, GrantScreen.class), new Intent(intent).putExtra("package", "com.example.other"))) {
            screen = Robolectric.buildActivity(GrantScreen.class, other).setup().get();
            shadowOf(screen).setCallingPackage("com.example.asking");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(screen.isFinishing());
            assertTrue(screen.grants.isEmpty());
            assertNull(shadowOf(screen).getResultIntent());
        }
    }
}
