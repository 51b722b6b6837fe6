/*
 * Defines the content URIs and MIME types that the provider, the device helper and the grant
 * screen share. Every URI hangs off one authority plus the provider suffix. The authority is the
 * running app's package name when the shared controller is already set up, and a fixed fallback
 * otherwise. Each table class nests its own path, types and id builder.
 */
package app.cookiesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvevia.kingidsdk.KingIdController;

public class CookieSyncContract {
    /**
     * This is read once at class load, so the authority depends on whether the controller existed
     * at that moment.
     */
    public static final String AUTHORITY = KingIdController.shared() != null ? KingIdController.shared().getConfig().getContext().getPackageName(): "com.solvevia.kingidsdk";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + ".CookieSyncContentProvider");

    public static final class CookieTable implements BaseColumns {
        public static final String PATH_TABLE = "cookie_sync";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_TABLE).build();
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH_TABLE;
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH_TABLE;

        /**
         * Appends the id as the last path segment; for example, id 5 gives .../cookie_sync/5,
         * which the provider's "#" pattern matches.
         */
        public static Uri buildUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class DeviceTable implements BaseColumns {
        public static final String PATH_TABLE = "device";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_TABLE).build();
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH_TABLE;
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH_TABLE;

        public static Uri buildUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
