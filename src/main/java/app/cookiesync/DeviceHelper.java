/*
 * Holds preference, URL, label and network helpers, but mainly chooses a device id. getDeviceId
 * first reads this app's own device table through its provider. If that is empty, it asks the
 * providers of the listed packages and takes the oldest row, and only then does it generate a
 * random UUID. Any id found after the first step is written back locally, so later calls stop at
 * step one. Below Q it hashes build properties instead.
 */
package app.cookiesync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.Device;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceHelper {

    /**
     * Returns the stored value with the same type as the default, or the default when the key is
     * absent. A default of any other type, including null, yields null.
     */
    public static Object getPref(Context context, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE);
        if (value instanceof String) {
            return prefs.getString(key, (String) value);
        } else if (value instanceof Integer) {
            return prefs.getInt(key, (Integer) value);
        } else if (value instanceof Float) {
            return prefs.getFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            return prefs.getLong(key, (Long) value);
        }
        return null;
    }

    /**
     * The editor method is chosen by runtime type; a null value returns before anything is
     * written, and apply saves in the background.
     */
    public static void putPref(Context context, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) return;

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }

    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Splits the query on "&" and each pair at its first "=", then decodes both sides as UTF-8, so
     * "a=1&b=x%3Dy" gives a→1 and b→x=y. Pairs without "=" are skipped, and a later duplicate key
     * overwrites the earlier value. A URL with no query makes split throw, and the catch turns
     * that into an empty map.
     */
    public static Map<String, String> parseQuery(URL url) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        try {
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx < 0) continue;
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception e) {
        }
        return query_pairs;
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means there is no string resource, so the label text held directly in
        // the application info is used.
        if (applicationInfo.labelRes == 0)
            return applicationInfo.nonLocalizedLabel.toString();
        else
            return context.getString(applicationInfo.labelRes);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(ArrayList<String> packageNames, Context context) {
        Device device;
        // The local table always wins, so once an id is stored here it is returned on every later
        // call, even if another package holds an older one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // device from my app
            Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".CookieSyncContentProvider" + "/" + CookieSyncContract.DeviceTable.PATH_TABLE);
            device = queryDevice(uri, context);
            if (device != null && !TextUtils.isEmpty(device.getValue())) {
                Logger.log("sample_dev", "device from my app: " + device.getValue());
                return device.getValue();
            }

            // device from content provider
            device = findDevice(packageNames, context);
            if (device != null && !TextUtils.isEmpty(device.getValue())) {
                // Copying the adopted id locally makes the next call return it from the first
                // step.
                saveDevice(device, context);
                Logger.log("sample_dev", "device from content provider: " + device.getValue());
                return device.getValue();
            }

            // generate device
            device = new Device();
            device.setValue(UUID.randomUUID().toString());
            device.setCreateAt(System.currentTimeMillis());
            Logger.log("sample_dev", "gen new device: " + device.getValue());
            saveDevice(device, context);
            return device.getValue();
        } else {
            // No provider is consulted and nothing is stored; the id is recomputed on each call
            // from build properties.
            return buildFallbackId();
        }
    }

    /**
     * Inserts only when the local device table has no rows; if any row exists, the table is left
     * as it is. The stored create_at is the current time, not the device's own creation time.
     * Resolver failures are printed and swallowed.
     */
    public static void saveDevice(Device device, Context context) {
        try {
            if (TextUtils.isEmpty(device.getValue())) return;
            Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".CookieSyncContentProvider" + "/" + CookieSyncContract.DeviceTable.PATH_TABLE);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                ContentValues values = new ContentValues();
                values.put("value", device.getValue());
                values.put("create_at", System.currentTimeMillis());
                context.getContentResolver().insert(uri, values);
                values.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "35" followed by seven digits, each the length of one build string mod 10; for
     * example, a 12-letter model contributes 2. The hash of that string becomes the high half of a
     * UUID. The low half is the hash of the serial read by reflection, or of "serial" when that
     * fails.
     */
    public static String buildFallbackId() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? (Build.SUPPORTED_ABIS[0].length() % 10) : (Build.CPU_ABI.length() % 10)) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial";
        }

        //use hashed combination to get as unique id as possible
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    public static Device findDevice(ArrayList<String> packageNames, Context context) {
        if (packageNames != null && packageNames.size() > 0) {
            return findOldestDevice(packageNames, context);
        }
        return null;
    }

    public static Device findOldestDevice(ArrayList<String> packageNames, Context context) {
        ArrayList<Device> devices = queryDevices(packageNames, context);
        if (devices != null && devices.size() > 0) {
            return pickOldestDevice(devices);
        }
        return null;
    }

    /**
     * Keeps the smallest create_at by strict comparison, so on a tie the earlier item stays; times
     * 30, 10, 10 give the second item.
     */
    public static Device pickOldestDevice(ArrayList<Device> items) {
        if (items != null && items.size() > 0) {
            Device minDevice = items.get(0);
            for (int index = 0; index < items.size(); index++) {
                if (minDevice.getCreateAt() > items.get(index).getCreateAt())
                    minDevice = items.get(index);
            }
            return minDevice;
        }
        return null;
    }

    /**
     * Drops packages whose provider gives no row or an empty value. A null or empty package list
     * returns null rather than an empty list.
     */
    public static ArrayList<Device> queryDevices(ArrayList<String> packageNames, Context context) {
        if (packageNames != null && packageNames.size() > 0) {
            ArrayList<Device> deviceList = new ArrayList<>();
            Device device;
            for (String packageName : packageNames) {
                Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + packageName + ".CookieSyncContentProvider" + "/" + CookieSyncContract.DeviceTable.PATH_TABLE);
                device = queryDevice(uri, context);
                if (device != null && !TextUtils.isEmpty(device.getValue())) {
                    deviceList.add(device);
                }
            }
            return deviceList;
        }
        return null;
    }

    /**
     * The sort order "id DESC LIMIT 1" is passed through by the provider, so only the newest row
     * comes back. A null cursor, no rows or any exception, such as a refused permission, gives
     * null.
     */
    public static Device queryDevice(Uri uri, Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, "id DESC LIMIT 1");
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                Device device = new Device();
                device.setValue(cursor.getString(cursor.getColumnIndex("value")));
                device.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
                cursor.close();
                return device;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
