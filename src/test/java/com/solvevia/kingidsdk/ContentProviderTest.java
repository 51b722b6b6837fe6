/*
 * Checks the cookie-sync provider through the app's content resolver, and how the device id is
 * made, stored and taken over from partner apps. PartnerApps registers each partner in-process
 * with its own database.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.cookiesync.CookieSyncContract;
import app.cookiesync.DeviceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** This app's provider through the content resolver, and the device id shared with partners. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    private static final String OWN = "com.solvevia.kingidsdk";
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Clears the shared controller so that no test inherits one from another.
        KingIdController.instance = null;
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @Test
    public void providerServesCookieSyncAndDeviceRows() {
        for (String path : Arrays.asList("cookie_sync", "device")) {
            Uri table = PartnerApps.uri(OWN, path);
            ContentValues values = new ContentValues();
            values.put("value", "first");
            values.put("create_at", 1L);
            Uri row = resolver.insert(table, values);
            // The table is empty at the start, so the first autoincrement id is 1.
            assertEquals(table + "/1", row.toString());
            assertEquals("first", PartnerApps.latest(row));
            values.put("value", "second");
            assertEquals(1, resolver.update(table, values, "value = ?", new String[]{"first"}));
            assertEquals("second", PartnerApps.latest(table));
            // A null selection deletes every row, here the single one.
            assertEquals(1, resolver.delete(table, null, null));
            assertNull(PartnerApps.latest(table));
        }
        assertEquals(CookieSyncContract.CookieTable.CONTENT_TYPE_DIR, resolver.getType(PartnerApps.uri(OWN, "cookie_sync")));
        // A path with a row id is typed as a single item; the bare table is typed as a directory.
        assertEquals(CookieSyncContract.DeviceTable.CONTENT_TYPE_ITEM, resolver.getType(PartnerApps.uri(OWN, "device/3")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(PartnerApps.uri(OWN, "users"), null, null, null, null));
        // Unknown paths are refused, and an insert must target a table, not a row.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(PartnerApps.uri(OWN, "device/3"), new ContentValues()));
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() {
        String deviceId = DeviceHelper.getDeviceId(null, context);
        // Round-tripping through UUID shows the id is a canonical UUID string.
        assertEquals(deviceId, UUID.fromString(deviceId).toString());
        assertEquals(deviceId, PartnerApps.latest(PartnerApps.uri(OWN, "device")));
        // A second call returns the stored id instead of making a new one.
        assertEquals(deviceId, DeviceHelper.getDeviceId(null, context));
    }

    @Test
    public void deviceIdIsTakenOverFromTheOldestPartner() {
        // Partners are registered with create_at 2000 and 1000, plus one with no row. The list
        // order differs, yet the smallest create_at wins.
        PartnerApps.serve("com.example.newer", new CookieSyncContentProvider(), "device", "newer-id", 2000L);
        PartnerApps.serve("com.example.older", new CookieSyncContentProvider(), "device", "older-id", 1000L);
        PartnerApps.serve("com.example.none", new CookieSyncContentProvider(), "device", null, 0L);
        ArrayList<String> partners = new ArrayList<>(Arrays.asList("com.example.newer", "com.example.none", "com.example.older"));
        assertEquals("older-id", DeviceHelper.getDeviceId(partners, context));
        // The adopted id is also written to this app's own device table.
        assertEquals("older-id", PartnerApps.latest(PartnerApps.uri(OWN, "device")));
    }
}
