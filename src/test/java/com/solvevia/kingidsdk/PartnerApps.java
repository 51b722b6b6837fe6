/*
 * Runs partner apps inside the test process. Each gets a provider under its own authority, backed
 * by a separate database file. Rows can be seeded and read back through the resolver.
 */
package com.solvevia.kingidsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/** Another app's CookieSyncContentProvider: its own package, authority and database, in this process. */
public class PartnerApps {

    public static Uri uri(String packageName, String path) {
        return Uri.parse("content://" + packageName + ".CookieSyncContentProvider/" + path);
    }

    /** The value of the newest row at uri, or null. */
    public static String latest(Uri uri) {
        // The sort order id DESC LIMIT 1 keeps just the newest row; an empty table gives null.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "id DESC LIMIT 1")) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
        }
    }

    /** Registers provider as packageName's and, when value is not null, inserts a row in path. */
    public static void serve(String packageName, ContentProvider provider, String path, String value, long createAt) {
        Context app = RuntimeEnvironment.getApplication();
        // The wrapper reports the partner's package and prefixes database names with it, so each
        // partner's data stays apart from this app's.
        Context partner = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public File getDatabasePath(String name) {
                return app.getDatabasePath(packageName + "-" + name);
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = packageName + ".CookieSyncContentProvider";
        // attachInfo runs the provider's onCreate with the partner context before the provider is
        // registered under its authority.
        provider.attachInfo(partner, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("create_at", createAt);
            // Seeding goes through the resolver, so the row passes through the partner's provider
            // like a real insert.
            app.getContentResolver().insert(uri(packageName, path), values);
        }
        // the matcher is static, as each app runs one provider in its own process: give this app's back
        CookieSyncContentProvider.URI_MATCHER = CookieSyncContentProvider.buildUriMatcher(app);
    }
}
