/*
 * Serves two SQLite tables, cookies and device, to other apps through content URIs under the
 * package-specific authority. Each call matches the URI against a matcher built from the package
 * name. It then runs the query, insert, update or delete on the helper's writable database and
 * notifies observers of that URI. Item URIs with an id are accepted only by query and getType,
 * while insert, update and delete take whole-table URIs. The path cookie_sync maps onto the table
 * named cookies.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieSyncContract.CookieTable;
import app.cookiesync.CookieSyncContract.DeviceTable;
import app.cookiesync.DatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CookieSyncContentProvider extends ContentProvider {
    /**
     * This is static and replaced each time a matcher is built; before onCreate it matches
     * nothing, so every call ends in the unknown-uri branch.
     */
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes use hundreds for cookies and two hundreds for device, with +1 for the single-row
     * form.
     */
    private static final int TYPE_COOKIES = 100;
    private static final int TYPE_COOKIES_ID = 101;
    private static final int TYPE_DEVICE = 200;
    private static final int TYPE_DEVICE_ID = 201;

    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * The authority equals the package name plus the provider suffix, the same form the helper and
     * grant screen build. "#" accepts only a numeric last segment, so device/5 matches but
     * device/abc does not.
     */
    public static UriMatcher buildUriMatcher(Context context) {
        String authority = context.getPackageName() + ".CookieSyncContentProvider";
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "cookie_sync", TYPE_COOKIES);
        matcher.addURI(authority, "cookie_sync/#", TYPE_COOKIES_ID);
        matcher.addURI(authority, "device", TYPE_DEVICE);
        matcher.addURI(authority, "device/#", TYPE_DEVICE_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // the matcher is used by every operation, not only by query
        URI_MATCHER = buildUriMatcher(context);
        dbHelper = new DatabaseHelper(context);
        // The database is opened once at start and a null handle reports failure; each operation
        // still fetches its own writable handle from the helper.
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        URI_MATCHER = buildUriMatcher(getContext());
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        Cursor cursor;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_COOKIES:
                // Selection, arguments and sort order pass through unchanged, which lets callers
                // put a LIMIT inside the sort order string.
                cursor = database.query("cookies", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_COOKIES_ID:
                // For id URIs the caller's selection is replaced by id = ?, so cookie_sync/7
                // returns at most row 7.
                long id = ContentUris.parseId(uri);
                cursor = database.query("cookies", projection, "id = ?", new String[]{String.valueOf(id)}, null, null, sortOrder);
                break;
            case TYPE_DEVICE:
                cursor = database.query("device", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_DEVICE_ID:
                long deviceId = ContentUris.parseId(uri);
                cursor = database.query("device", projection, "id = ?", new String[]{String.valueOf(deviceId)}, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registers the cursor for change notices on this URI, so the notifyChange calls in
        // insert, delete and update reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The MIME strings come from the contract constants, so a change to the authority there
        // changes them too.
        if (getContext() != null) {
            switch (URI_MATCHER.match(uri)) {
                case TYPE_COOKIES:
                    return CookieTable.CONTENT_TYPE_DIR;
                case TYPE_COOKIES_ID:
                    return CookieTable.CONTENT_TYPE_ITEM;
                case TYPE_DEVICE:
                    return DeviceTable.CONTENT_TYPE_DIR;
                case TYPE_DEVICE_ID:
                    return DeviceTable.CONTENT_TYPE_ITEM;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        long id;
        Uri insertUri;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_COOKIES:
                id = database.insert("cookies", null, values);
                // SQLite insert returns -1 on failure. Any non-positive id becomes an exception
                // rather than a null return, and a good id becomes an item URI such as
                // .../device/3.
                if (id > 0) {
                    insertUri = CookieTable.buildUriForId(id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert rows into: " + uri);
                }
                break;
            case TYPE_DEVICE:
                id = database.insert("device", null, values);
                if (id > 0) {
                    insertUri = DeviceTable.buildUriForId(id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert rows into: " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return insertUri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_COOKIES:
                // Table URIs only: the caller's selection alone limits which rows go.
                count = database.delete("cookies", selection, selectionArgs);
                break;
            case TYPE_DEVICE:
                count = database.delete("device", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Because null could delete all rows:
        if (selection == null || count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_COOKIES:
                count = database.update("cookies", values, selection, selectionArgs);
                break;
            case TYPE_DEVICE:
                count = database.update("device", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers hear of an update only when at least one row changed.
        if (count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

}
