/*
 * Runs sign-in against an auth server and shares web session cookies between cooperating apps
 * through one process-wide controller. initialized loads a native library and creates the single
 * instance, which holds a KingIdConfig; the controller's setters write into that config and return
 * the controller so calls can be chained. login and changePassword build a signed URI and open
 * KingIdAuthenActivity, while getArrayAccount stores a server code that quickLogin later needs.
 * exportCookie and importCookie encrypt and decrypt the CookieManager session with the device id
 * as key. syncCookie and syncCookiesFromProviders read the newest encrypted cookie from partner
 * content providers, copy it into this app's own provider and load it into CookieManager. Every
 * result and error reaches the app through callbacks kept in the config, so the matching callback
 * has to be set before the call that reports through it.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieCipher;
import app.cookiesync.CookieSyncContract;
import app.cookiesync.DeviceHelper;
import app.cookiesync.Logger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KingIdController {

    public static final String TAG = "com.solvevia.kingidsdk.KingIdController";


    /**
     * VI and EN are language codes for setLanguageDisplay, which sets the display locale and also
     * stores the code in the config so the login URI carries it.
     */
    public static final String VI = "vi";
    public static final String EN = "en";

    /**
     * Holds every setting and callback for this instance, and nearly every method reads through
     * it. If it is set to null, getContext, isDebug, isDisableExitLogin and orientation fall back
     * to null, false, false and 0.
     */
    public KingIdConfig config = new KingIdConfig();
    /**
     * The singleton that initialized sets and shared returns; login and changePassword read their
     * config through it rather than through this.
     */
    public static KingIdController instance;
    /**
     * Static, so it outlives any one instance: getArrayAccount writes it from the device-login
     * response and quickLogin refuses to run while it is empty, so getArrayAccount has to succeed
     * first.
     */
    public static String code;

    /**
     * Stores the context and credentials and turns debug off, so getBaseUrl and every cookie
     * domain choice use the production values until setDebug(true) is called.
     */
    public KingIdController(Context context, String clientId, String clientSecret) {
        config.setContext(context).setClientId(clientId).setClientSecret(clientSecret);
        KingIdConfig.setDebugOf(config, false);
    }

    /**
     * Checks clientId first and then clientSecret, and throws NullPointerException with a
     * localized message when either is null or empty. After the first call, later calls return the
     * existing instance and ignore the new context and credentials. The one exception is when that
     * instance's config has been set to null; then a fresh config is built from the arguments.
     */
    public static KingIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret) {
        if (!TextUtils.isEmpty(clientId)) {
            if (!TextUtils.isEmpty(clientSecret)) {
                // Runs on every valid call, but the JVM loads a given library only once per class
                // loader, so repeat calls have no further effect.
                System.loadLibrary("kingid_authen");
                if (instance == null) {
                    instance = new KingIdController(context, clientId, clientSecret);
                }
                if (instance.config == null) {
                    instance.config = new KingIdConfig()
                            .setContext(context)
                            .setClientId(clientId)
                            .setClientSecret(clientSecret);
                    KingIdConfig.setDebugOf(instance.config, false);
                }
                return instance;
            } else {
                String msg = context.getString(R.string.str_error_clientsecret_empty);
                throw new NullPointerException(msg);
            }
        } else {
            String msg = context.getString(R.string.str_error_clientid_empty);
            throw new NullPointerException(msg);
        }
    }

    /**
     * Returns null until initialized has run at least once.
     */
    public static KingIdController shared() {
        return instance;
    }

    /**
     * Returns an empty string when the legacy BLUETOOTH permission is missing or anything throws.
     * A device with no adapter makes getDefaultAdapter return null, and the resulting exception is
     * caught here as well. buildDeviceInfo then falls back to Build.MODEL.
     */
    public static String getBluetoothName(Context context) {
        if (!hasBluetoothPermission(context)) return "";
        try {
            return BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean hasBluetoothPermission(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static KingIdConfig getConfigOf(KingIdController kingController) {
        return kingController.config;
    }

    /**
     * Purely local check: true only when a stored token exists and its string is non-empty. It
     * makes no server call, so an expired token still reads as valid.
     */
    public boolean checkTokenOnLocal() {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());

        // Invalid token
        if (accessToken == null) return false;

        String strToken = accessToken.getAccessToken();
        return !TextUtils.isEmpty(strToken);
    }

    /**
     * Fails with 404 on the calling thread when no usable token is stored. Otherwise it defers to
     * getUserInfo, which asks the server on a background thread. The callback may be null.
     */
    public void checkTokenOnServer(final OnKingIdResponse<UserInfo> callback) {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());

        // Invalid token
        if (accessToken == null || TextUtils.isEmpty(accessToken.getAccessToken())) {
            if (callback != null) {
                callback.onFailed(new KingIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
            }
            return;
        }

        getUserInfo(callback);
    }

    /**
     * Reads the config through the shared instance, logs and returns silently before
     * initialization, and reports 503 to the login callback when offline. Any later exception,
     * such as an unsupported encoding or an Activity that cannot be started, is reported as 400.
     */
    public void login() {
        KingIdController instance = KingIdController.shared();
        KingIdConfig config = null;
        if (instance != null) config = instance.getConfig();
        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if (!DeviceHelper.isNetworkAvailable(getContext())) {
            if (KingIdConfig.getLoginCallbackOf(config) != null) {
                KingIdException e = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.getLoginCallbackOf(config).onFailed(e);
            }
            return;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            // ACTION_TYPE 1 marks a login, and changePassword sends 2. Apart from that value, the
            // only difference between the two intents is the PACKAGES extra.
            intent.putExtra("ACTION_TYPE", 1);
            String deviceInfo = buildDeviceInfo();
            String clientSecret = KingIdConfig.getClientSecretOf(config);
            String packageName = getContext().getPackageName();
            // A fixed SDK version string, separate from the host app's versionName, which travels
            // inside deviceInfo as version_app.
            String appVersion = "1.1.5.0";
            String timestamp = String.valueOf(System.currentTimeMillis());
            String signature = md5(packageName + "_" + timestamp + "_" + appVersion + "_" + clientSecret);
            // deviceInfo is JSON, so it is URL-encoded before it goes into the URI; the encode
            // call is what can throw UnsupportedEncodingException, which the catch below reports
            // as 400.
            String uri = KingIdAuthentication.login(KingIdConfig.getClientIdOf(config), config.isDisableAuthViaPhone(), DeviceHelper.getAppLabel(getContext()), config.isDebug(), KingIdController.shared().getConfig().getLanguage(), URLEncoder.encode(deviceInfo, "UTF-8"), appVersion, timestamp, clientSecret, packageName, signature);
            intent.putExtra("URI", uri);
            // Hands the provider package list to the auth Activity; changePassword does not send
            // it.
            intent.putExtra("PACKAGES", config.getPackageProviders());

            // If the config context is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK;
            // without it startActivity throws, and the catch below turns that into a 400 failure.
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (KingIdConfig.getLoginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.getLoginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Same steps as login but with ACTION_TYPE 2 and no PACKAGES extra. Its failures also go to
     * the login callback, since the config has no callback of its own for this action.
     */
    public void changePassword() {
        KingIdController instance = KingIdController.shared();
        KingIdConfig config = null;
        if (instance != null) config = instance.getConfig();
        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if (!DeviceHelper.isNetworkAvailable(getContext())) {
            if (KingIdConfig.getLoginCallbackOf(config) != null) {
                KingIdException e = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.getLoginCallbackOf(config).onFailed(e);
            }
            return;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            intent.putExtra("ACTION_TYPE", 2);
            String deviceInfo = buildDeviceInfo();
            String clientSecret = KingIdConfig.getClientSecretOf(config);
            String packageName = getContext().getPackageName();
            String appVersion = "1.1.5.0";
            String timestamp = String.valueOf(System.currentTimeMillis());
            String signature = md5(packageName + "_" + timestamp + "_" + appVersion + "_" + clientSecret);
            String uri = KingIdAuthentication.login(KingIdConfig.getClientIdOf(config), config.isDisableAuthViaPhone(), DeviceHelper.getAppLabel(getContext()), config.isDebug(), KingIdController.shared().getConfig().getLanguage(), URLEncoder.encode(deviceInfo, "UTF-8"), appVersion, timestamp, clientSecret, packageName, signature);
            intent.putExtra("URI", uri);

            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (KingIdConfig.getLoginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.getLoginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Calls KingIdAuthentication.getDeviceLogin on the calling thread. protectId is md5 of
     * deviceId, clientId and a fixed suffix joined with no separator. Returns an empty array when
     * the response is empty, unparsable or has no data array. When offline it reports 503 to the
     * login callback and also returns an empty array.
     */
    public JSONArray getArrayAccount() {
        if (DeviceHelper.isNetworkAvailable(getContext())) {
            String deviceId = DeviceHelper.getDeviceId(this.config.getPackageProviders(), this.config.getContext());
            String clientId = KingIdConfig.getClientIdOf(this.config);
            String protectId = md5(deviceId + clientId + "DEVICE_LOGIN_SALT_PLACEHOLDER");
            String data = KingIdAuthentication.getDeviceLogin(deviceId, clientId, protectId);
            if (TextUtils.isEmpty(data)) {
                return new JSONArray();
            }

            Logger.log(TAG, "response: " + data);

            try {
                JSONObject response = new JSONObject(data);
                // code is stored before data is read, so a response that has "code" but no "data"
                // array still updates code even though the method returns an empty array.
                code = response.getString("code");
                return response.getJSONArray("data");
            } catch (JSONException jsonException) {
                return new JSONArray();
            }

        } else {
            if (KingIdConfig.getLoginCallbackOf(this.config) != null) {
                KingIdException e = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.getLoginCallbackOf(this.config).onFailed(e);
            }

        }
        return new JSONArray();
    }

    /**
     * Builds the JSON sent with login and changePassword from device_id, device_model, os_platform
     * and version_app. A failing put is ignored, so a partly filled object is still returned.
     */
    public final String buildDeviceInfo() {
        JSONObject json = new JSONObject();
        String deviceId = DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext());
        String deviceModel = getBluetoothName(getContext());
        String osPlatform = "android";
        try {
            json.put("device_id", deviceId);
            json.put("device_model", TextUtils.isEmpty(deviceModel) ? Build.MODEL : deviceModel);
            json.put("os_platform", osPlatform);
            json.put("version_app", getVersionApp());
        } catch (Exception ex) {
            //ignored
        }
        return json.toString();
    }

    /**
     * Returns the host app's versionName, or an empty string if the package lookup fails. If
     * versionName is null, JSONObject.put removes version_app from the device info.
     */
    public String getVersionApp() {
        String version = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore exception
        }
        return version;
    }

    /**
     * Produces 32 lowercase hex characters. Each byte is formatted with %02x so it keeps a fixed
     * width, for example byte 0x0a becomes "0a" rather than "a". getBytes uses the platform
     * default charset, and an empty string is returned if MD5 is unavailable.
     */
    public String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // String.format with %02x prints the two's-complement byte unsigned, so -1 prints
                // as "ff".
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        	// exception ignored
        }
        return "";
    }

    /**
     * Calls the server logout on the calling thread and ignores its result, then clears cookies,
     * the stored token and the helper prefs in that order.
     */
    public void logout() {
    	KingIdAuthentication.logout(config.isDebug());
        clearAllCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        
        DeviceHelper.clearPrefs(getContext());
    }

    /**
     * Local state is cleared on the calling thread before the server call, so the local logout
     * holds even when the server fails. The callback runs on the worker thread, not the main
     * thread; a non-empty server result counts as success.
     */
    public void logoutAsync(final OnKingIdResponse<String> callback) {
        clearAllCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        DeviceHelper.clearPrefs(getContext());

        new Thread(new Runnable() {
            @Override
            public void run() {
            	String logoutResult = KingIdAuthentication.logout(KingIdController.getConfigOf(KingIdController.this).isDebug());
                if (!TextUtils.isEmpty(logoutResult)) {
                    if (callback != null) {
                        callback.onSuccess("Logout successfully.");
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(new KingIdException(404, getContext().getString(R.string.str_userlogout_failed)));
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the session cookie string for the current domain and encrypts it with the device id as
     * the key. It then passes the result, wrapped in a CookieSync, to the export callback. An
     * empty cookie and any exception are both reported as 104, with different messages.
     */
    public void exportCookie() {
        try {

            CookieManager cookieManager = CookieManager.getInstance();
            // The same debug-based domain choice appears in importCookie, syncCookiesFromProviders
            // and clearSessionCookies, so all of them read and write one cookie domain. Switching
            // debug between an export and an import makes them use different domains.
            String domain = config.isDebug() ? ".sso-staging.example" : ".sso-portal.example";
            String cookieStr = cookieManager.getCookie(domain);
            if (TextUtils.isEmpty(cookieStr)) {
                KingIdConfig.getExportCookieCallbackOf(config).onFailed(new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie_empty)));
            } else {
                Logger.log(TAG, "export cookie");
                String cookieEncrypt = CookieCipher.encrypt(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), cookieStr);
                CookieSync cookieSync = new CookieSync(cookieEncrypt);
                KingIdConfig.getExportCookieCallbackOf(config).onSuccess(cookieSync);
            }
        }catch (UnsupportedEncodingException e){
            KingIdConfig.getExportCookieCallbackOf(config).onFailed(new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie)));
        }catch (Exception e) {
            KingIdConfig.getExportCookieCallbackOf(config).onFailed(new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie)));
        }
    }

    /**
     * Needs a sync callback and at least one provider package, and otherwise only logs. A
     * SecurityException means this app has no read permission on that provider, which opens the
     * grant dialog. A null cursor ends the call with no callback at all.
     */
    public void syncCookie() {

        if (config.getSyncCookieCallback() == null) {
            Log.d(TAG, "OnKingIdSyncCookieCallback of KingIDController is null.");
            return;
        }
        if (config.getPackageProviders() == null || config.getPackageProviders().isEmpty()) {
            Log.d(TAG, "List package content provider of KingIDController is null.");
            return;
        }
        try {
            ContentResolver cr = config.getContext().getContentResolver();
            Cursor c = cr
                    .query(Uri.parse("content://" + config.getPackageProviders().get(0) + ".CookieSyncContentProvider" + "/" + "device"), null, null, null, "id DESC LIMIT 1");

            if (c != null) {
                // The cursor's rows are never read; it only shows that access works before the
                // full sync runs over every provider.
                syncCookiesFromProviders();
                c.close();
            }

        } catch (SecurityException ex) {
            showSyncDialog();
        }
    }

    /**
     * Decrypts with this device's id and accepts the cookie only if the plaintext contains that
     * same id. A null or empty cookie gives 105. Plaintext without "sessionId" gives 103, any
     * other mismatch gives 104, and any exception, including a failed decrypt, also gives 104.
     */
    public void importCookie(CookieSync cookie) {
        if (cookie != null) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String domain = config.isDebug() ? ".sso-staging.example" : ".sso-portal.example";
                String cookieStr = cookie.getCookie();
                if (TextUtils.isEmpty(cookieStr)) {
                    KingIdConfig.getImportCookieCallbackOf(config).onFailed(new KingIdException(105, config.getContext().getString(R.string.str_err_cookie_is_empty)));
                } else {
                    String cookieDecrypt = CookieCipher.decrypt(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), cookieStr);
                    if (cookieDecrypt.contains(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()))) {
                        // Each ';' piece is set as its own cookie; "a=1; b=2" yields "a=1" and "
                        // b=2", with the leading space kept.
                        String[] strlst = cookieDecrypt.split(";");
                        // Blanks the five known session cookies first, so old values do not
                        // survive when the imported set lacks some of them.
                        clearSessionCookies();
                        for (String cookieElement : strlst) {
                            cookieManager.setCookie(domain, cookieElement);
                        }
                        KingIdConfig.getImportCookieCallbackOf(config).onSuccess(true);
                    } else if (!cookieDecrypt.contains("sessionId")) {
                        KingIdConfig.getImportCookieCallbackOf(config).onFailed(new KingIdException(103, config.getContext().getString(R.string.str_cookie_not_session)));
                    } else {
                        KingIdConfig.getImportCookieCallbackOf(config).onFailed(new KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
                    }
                }
            } catch (Exception e) {
                KingIdConfig.getImportCookieCallbackOf(config).onFailed(new KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
            }
        } else {
            KingIdConfig.getImportCookieCallbackOf(config).onFailed(new KingIdException(105, config.getContext().getString(R.string.str_err_import_cookie_null)));
        }
    }

    /**
     * The positive button, labelled Exit, runs syncCookiesFromProviders without asking for a
     * grant; the negative button, labelled Allow, starts requestPassiveGrant. The config context
     * must be an Activity with an AppCompat theme for the dialog to show.
     */
    public final void showSyncDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(config.getContext())
                .setTitle("Sync data PartnerApp")
        	.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KingIdController.applySyncedCookieOf(KingIdController.this);

                }
            })
            .setNegativeButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KingIdController.requestGrantFor(KingIdController.this, KingIdController.getConfigOf(KingIdController.this).getContext());
                }
            });
        	
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Start Activity khi grant

    public static void requestGrantFor(KingIdController kingController, Context context) {
        // Static entry used by the dialog's Allow button.
        kingController.requestPassiveGrant(context);
    }

    /**
     * Sends an explicit intent to KingIdGrantPassiveActivity in a fixed package. The intent
     * carries the CookieSyncContract device URI, the read-grant flag and this app's package name.
     * The result comes back to the host Activity's onActivityResult with request code 200. The
     * context must be an AppCompatActivity; otherwise the cast throws ClassCastException, which
     * this method does not catch.
     */
    public final void requestPassiveGrant(Context context) {
        try {
            Intent intent = new Intent();
            intent.setData(CookieSyncContract.DeviceTable.CONTENT_URI);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("package", context.getPackageName());
            // When the target app is not installed, ActivityNotFoundException is swallowed and no
            // callback fires.
            intent.setClassName("com.example.partnerapp.dev", "com.solvevia.kingidsdk.KingIdGrantPassiveActivity");
            ((AppCompatActivity) context).startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException ex) {
            // ignore exception
        }
    }

    /**
     * Static entry used by the dialog's Exit button.
     */
    public static void applySyncedCookieOf(KingIdController kingController) {
        kingController.syncCookiesFromProviders();
    }



    /**
     * Picks the row with the largest create_at among all providers. Because the comparison is >=,
     * a tie goes to the later provider in the list: with own=100, A=200, B=200, B is chosen. The
     * winner is copied into this app's provider before decryption, so it is stored even if
     * decryption then fails. Unlike importCookie, no device-id check is made on the plaintext.
     */
    public final void syncCookiesFromProviders() {
        try {
            CookieSync maxCookie = new CookieSync();
            ArrayList<CookieSync> cookieSyncs = queryAllSyncCookies();
            if (cookieSyncs.size() > 0) {
                maxCookie = cookieSyncs.get(0);
                for (int i = 0; i < cookieSyncs.size(); i++) {
                    if (cookieSyncs.get(i).getCreateAt() >= maxCookie.getCreateAt()) {
                        maxCookie = cookieSyncs.get(i);
                    }
                }
            }
            // An empty list leaves maxCookie as a fresh CookieSync, and its cookie is treated the
            // same as an empty one, giving failure 106.
            if (!TextUtils.isEmpty(maxCookie.getCookie())) {
                // insert and update both stamp create_at with the current time, so this app's copy
                // becomes the newest row on the next sync.
                if (!hasSyncedCookie()) {
                    insertCookieSync(maxCookie.getCookie());
                } else {
                    updateCookieSync(maxCookie.getCookie());
                }

                CookieManager cookieManager = CookieManager.getInstance();
                String domain = config.isDebug() ? ".sso-staging.example" : ".sso-portal.example";
                String cookieDecrypt = CookieCipher.decrypt(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), maxCookie.getCookie());
                if (!TextUtils.isEmpty(cookieDecrypt)) {
                    clearSessionCookies();
                    String[] strlst = cookieDecrypt.split(";");
                    for (String cookieElement : strlst) {
                        cookieManager.setCookie(domain, cookieElement);
                    }
                    config.getSyncCookieCallback().onSuccess(true);
                } else {
                    config.getSyncCookieCallback().onFailed(new KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
                }
            } else {
                config.getSyncCookieCallback().onFailed(new KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
            }
        } catch (Exception ex) {
            config.getSyncCookieCallback().onFailed(new KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
        }
    }

    /**
     * Overwrites the five session cookie names with empty values on the current domain and leaves
     * every other cookie alone.
     */
    public final void clearSessionCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        String domain = config.isDebug() ? ".sso-staging.example" : ".sso-portal.example";
        cookieManager.setCookie(domain, "DI=");
        cookieManager.setCookie(domain, "sessionId=");
        cookieManager.setCookie(domain, "VID_CHOOSER=");
        cookieManager.setCookie(domain, "VID_AS=");
        cookieManager.setCookie(domain, "cb=");
    }

    /**
     * From API 22 it removes all cookies and flushes them to storage. Older versions remove all
     * and session cookies inside a CookieSyncManager sync cycle.
     */
    public final void clearAllCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * The update has no selection, so every row of this app's cookie_sync table gets the new value
     * and time. An empty cookie is skipped and failures are ignored.
     */
    public final void updateCookieSync(String cookie) {
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues values = new ContentValues();
                values.put("value", cookie);
                values.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().update(Uri.parse("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider" + "/" + "cookie_sync"), values, null, null);
                values.clear();
            }
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Adds one row to this app's own cookie_sync table. An empty cookie is skipped and failures
     * are ignored.
     */
    public final void insertCookieSync(String cookie) {
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues values = new ContentValues();
                values.put("value", cookie);
                values.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().insert(Uri.parse("content://" + config.getContext()
                        .getPackageName() + ".CookieSyncContentProvider" + "/" + "cookie_sync"), values);
                values.clear();
            }
        } catch (Exception ex) {
            //ignored
        }
    }

    /**
     * True when this app's provider returns a row. A failed query also reads as false, which makes
     * syncCookiesFromProviders insert rather than update.
     */
    public final boolean hasSyncedCookie() {
        CookieSync cookieSync = queryCookieSync("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider" + "/" + "cookie_sync");
        return cookieSync != null;
    }

    /**
     * This app's own provider comes first, then partners in list order, with at most one row from
     * each; providers that fail or are empty are skipped. The order decides the tie-break in
     * syncCookiesFromProviders.
     */
    public final ArrayList<CookieSync> queryAllSyncCookies() {
        ArrayList<CookieSync> syncCookies = new ArrayList<>();
        CookieSync syncCookie = queryCookieSync("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider" + "/" + "cookie_sync");
        if (syncCookie != null) {
            syncCookies.add(syncCookie);
        }
        if (config.getPackageProviders() != null) {
            for (String packageName : config.getPackageProviders()) {
                syncCookie = queryCookieSync("content://" + packageName + ".CookieSyncContentProvider" + "/" + "cookie_sync");
                if (syncCookie != null) {
                    syncCookies.add(syncCookie);
                }
            }
        }
        return syncCookies;
    }

    /**
     * Returns the row with the highest id. It returns null on a null cursor, an empty cursor or
     * any exception, including a SecurityException or a missing column.
     */
    public final CookieSync queryCookieSync(String uri) {
        try {
            ContentResolver cr = config.getContext().getContentResolver();
            Cursor c = cr
                    .query(Uri.parse(uri), null, null, null, "id DESC LIMIT 1");
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            CookieSync cookie = new CookieSync();
            cookie.setCookie(c.getString(c.getColumnIndex("value")));
            cookie.setCreateAt(c.getLong(c.getColumnIndex("create_at")));
            c.close();
            return cookie;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     *
     * Kingid server
     *
     */
    public void getUserInfo(final OnKingIdResponse<UserInfo> callback) {

    	// The token is checked on the calling thread, and a missing or empty token fails with 500
    	// right away. The server call and every callback then run on a new worker thread, not the
    	// main thread. A signal of 1 passes the parsed UserInfo to onSuccess.
    	AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());

        // Invalid token
        if (accessToken == null) {
            if (callback != null) {
                callback.onFailed(new KingIdException(500, getContext().getString(R.string.str_token_invalid)));
            }
            return;
        }

        // accessToken must be not empty
        final String strToken = accessToken.getAccessToken();
        if (TextUtils.isEmpty(strToken)) {
            if (callback != null) {
                callback.onFailed(new KingIdException(500, getContext().getString(R.string.str_token_invalid)));
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
            	String dataResult = KingIdAuthentication.getUserInfo(strToken, getConfigOf(KingIdController.this).isDebug());
            	ResponseUserInfo responseUserInfo = ResponseUserInfo.convertToObj(dataResult);            	

                if (responseUserInfo != null) {
                    // Any signal other than 1, for example 0, is a failure; the server's own
                    // message and error code are used when they can be read.
                    if (responseUserInfo.getSignal() != 1) {
                        if (callback != null) {
                            String message = KingIdController.getConfigOf(KingIdController.this).getContext()
                                    .getString(R.string.str_getuserinfo_failed);
                            // The localized message and 404 remain only if a getter throws; a
                            // getter that returns null still replaces the default message.
                            int code = 404;
                            try {
                                message = responseUserInfo.getMessage();
                                code = responseUserInfo.getErrorCode();
                            } catch (Exception ex) {
                                // ignore exception
                            }
                            KingIdException ex = new KingIdException(code, message);
                            callback.onFailed(ex);
                        }
                    } else {
                    	if (callback != null) {
                    		callback.onSuccess(responseUserInfo.getUserInfo());
                    	}
                    }
                } else {
                    if (callback != null) {
                        // A null parse result, for example from an empty or non-JSON body, is
                        // reported as 404.
                        KingIdException e = new KingIdException(404, getContext().getString(R.string.str_getuserinfo_failed));
                        callback.onFailed(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking version that never returns null. A missing token gives a default ResponseUserInfo.
     * An unparsable reply gives signal 0 with the raw server text as the message and no user info.
     * Otherwise the parsed object is returned as is, whatever its signal.
     */
    public ResponseUserInfo getUserInfo() {
    	ResponseUserInfo responseUserInfo = new ResponseUserInfo();
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());

        // Invalid token
        if (accessToken == null) {
        	return responseUserInfo;
        }

        // accessToken must be not empty
        String strToken = accessToken.getAccessToken();
        if (TextUtils.isEmpty(strToken)) {
        	return responseUserInfo;
        }

        String result = KingIdAuthentication.getUserInfo(strToken, config.isDebug());
        responseUserInfo = ResponseUserInfo.convertToObj(result);

        if (responseUserInfo != null) {
        	if (responseUserInfo.getSignal() != 1){
        		return responseUserInfo;
        	} else {
                responseUserInfo.setSignal(1);
                responseUserInfo.setMessage(responseUserInfo.getMessage());
                responseUserInfo.setUserInfo(responseUserInfo.getUserInfo());
        	}
            
        } else {
        	responseUserInfo = new ResponseUserInfo();
        	responseUserInfo.setSignal(0);
        	// The raw reply, which may be empty or null, is kept in the message so callers can see
        	// what failed to parse.
        	responseUserInfo.setMessage(result);
        	responseUserInfo.setUserInfo(null);            
        }

        return responseUserInfo;
    }

    public KingIdConfig getConfig() {
        return config;
    }

    /**
     * Replacing the config with null makes initialized build a new one on its next call; until
     * then most methods here dereference config directly.
     */
    public void setConfig(KingIdConfig config) {
        this.config = config;
    }

    /**
     * Each setter from here writes into the current config and returns this for chaining, so it
     * needs initialized to have run with a non-null config.
     */
    public KingIdController setOnKingIdLoginCallback(OnKingIdLoginCallback loginCallback) {
        this.config.setLoginCallback(loginCallback);
        return this;
    }

    public KingIdController setOnKingIdSyncCookieCallback(OnKingIdSyncCookieCallback syncCookieCallback) {
        this.config.setSyncCookieCallback(syncCookieCallback);
        return this;
    }

    public KingIdController setOnExportCookie(OnKingIdExportCookie exportCookie) {
        this.config.setExportCookieCallback(exportCookie);
        return this;
    }

    /**
     * The list is stored by reference. Its first entry is the provider syncCookie probes, and its
     * order sets the tie-break in syncCookiesFromProviders.
     */
    public KingIdController setListPackageProvider(ArrayList<String> listPackageProvider) {
        this.config.setPackageProviders(listPackageProvider);
        return this;
    }

    public KingIdController setOnImportCookie(OnKingIdImportCookie importCookie) {
        this.config.setImportCookieCallback(importCookie);
        return this;
    }

    public Context getContext() {
        return config == null ? null : config.getContext();
    }

    /**
     * Stores the code for the login URI and updates the locale of the config context's Resources.
     * getString calls that read those Resources afterwards, including the SDK's error messages,
     * use the new language, for example "vi".
     */
    public KingIdController setLanguageDisplay(String language) {

        this.config.setLanguage(language);

        Locale myLocale = new Locale(language);
        Resources res = getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        res.updateConfiguration(conf, dm);
        return this;
    }


    public KingIdController setDisableAuthViaPhone(boolean disableAuthViaPhone) {
        this.config.setDisableAuthViaPhone(disableAuthViaPhone);
        return this;
    }

    public boolean isDebug() {
        return config != null && config.isDebug();
    }

    /**
     * Switches the base URL default, the cookie domain and the debug flag sent with server calls,
     * so it should be set before any login or cookie operation.
     */
    public KingIdController setDebug(boolean isDebug) {
        KingIdConfig.setDebugOf(config, isDebug);
        return this;
    }

    public boolean isDisableExitLogin() {
        return config != null && config.isDisableExitLogin();
    }

    public KingIdController setDisableExitLogin(boolean disableExitLogin) {
        this.config.setDisableExitLogin(disableExitLogin);
        return this;
    }

    /**
     * Returns 0 when config is null, otherwise the configured value, which defaults to full
     * sensor.
     */
    public int orientation() {
        return config == null ? 0 : config.getOrientation();
    }

    public KingIdController setOrientation(int orientation) {
        this.config.setOrientation(orientation);
        return this;
    }

    /**
     * Uses registeredAccount if non-empty, otherwise primaryAccount, otherwise an empty string.
     * The static code from getArrayAccount must be present; without it the login callback receives
     * 300. The URI carries the device id, client id, account, code, a millisecond timestamp and
     * the debug flag, and any exception becomes 400.
     */
    public void quickLogin(String registeredAccount, String primaryAccount) {

        String account = "";
        if (!TextUtils.isEmpty(registeredAccount)) {
            account = registeredAccount;
        } else if (!TextUtils.isEmpty(primaryAccount)) {
            account = primaryAccount;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdQuickLoginActivity.class);
            if (!TextUtils.isEmpty(code)) {
                String uri = KingIdAuthentication.quickLogin(DeviceHelper.getDeviceId(this.config.getPackageProviders(), this.config.getContext()), this.getConfig().getClientId(), account, code, String.valueOf(System.currentTimeMillis()), this.config.isDebug());
                Logger.log(TAG, uri);
                intent.putExtra("URI", uri);

                config.getContext().startActivity(intent);
            } else {
                KingIdConfig.getLoginCallbackOf(this.config).onFailed(new KingIdException(300,"Dose not has code !"));
            }

        } catch (Exception e) {
            if (KingIdConfig.getLoginCallbackOf(this.config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.getLoginCallbackOf(this.config).onFailed(ex);
            }
        }
    }


    /**
     * Configurations
     */
    public static class KingIdConfig {
        /**
         * Fields are public and also read through the static ...Of accessors below; both ways
         * reach the same values.
         */
        public String clientId;
        public String clientSecret;
        public String baseUrl;
        /**
         * Used for resources, content resolvers, dialogs and starting Activities; several callers
         * cast it to an Activity or need an Activity theme.
         */
        public Context context;
        /**
         * Chooses the staging or production default host in getBaseUrl and the cookie domain used
         * by every cookie method.
         */
        public boolean debug = false;
        public String language;
        public boolean disableAuthViaPhone;
        /**
         * Each entry is a package name that becomes the authority prefix before
         * ".CookieSyncContentProvider" in provider URIs.
         */
        public ArrayList<String> packageProviders;
        public boolean disableExitLogin;
        public OnKingIdLoginCallback loginCallback;
        public OnKingIdSyncCookieCallback syncCookieCallback;
        public OnKingIdExportCookie exportCookieCallback;
        public OnKingIdImportCookie importCookieCallback;
        /**
         * Defaults to full sensor and is returned by the controller's orientation when a config
         * exists.
         */
        public int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

        public KingIdConfig() {
        }

        public String getClientId() {
            return clientId;
        }

        public KingIdConfig setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public KingIdConfig setPackageProviders(ArrayList<String> packageProviders) {
            this.packageProviders = packageProviders;
            return this;
        }

        public ArrayList<String> getPackageProviders() {
            return packageProviders;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public KingIdConfig setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public String getLanguage() {
            return language;
        }

        /**
         * The default host is picked from debug on each call, and the field is overwritten every
         * time, so reading baseUrl directly shows only the last result and is null before the
         * first call.
         */
        public String getBaseUrl() {
            // the system property kingid.base_url points the service calls at another host (a stand-in)
            baseUrl = System.getProperty("kingid.base_url", debug ? "https://auth.sso-staging.example" : "https://auth.sso-portal.example");
            return baseUrl;
        }

        public Context getContext() {
            return context;
        }

        public KingIdConfig setContext(Context context) {
            this.context = context;
            return this;
        }

        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }

        public KingIdConfig setLoginCallback(OnKingIdLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }

        public OnKingIdSyncCookieCallback getSyncCookieCallback() {
            return syncCookieCallback;
        }

        public KingIdConfig setSyncCookieCallback(OnKingIdSyncCookieCallback syncCookieCallback) {
            this.syncCookieCallback = syncCookieCallback;
            return this;
        }

        public KingIdConfig setExportCookieCallback(OnKingIdExportCookie exportCookieCallback) {
            this.exportCookieCallback = exportCookieCallback;
            return this;
        }

        public KingIdConfig setImportCookieCallback(OnKingIdImportCookie importCookieCallback) {
            this.importCookieCallback = importCookieCallback;
            return this;
        }

        public KingIdConfig setLanguage(String language) {
            this.language = language;
            return this;
        }

        public boolean isDisableAuthViaPhone() {
            return disableAuthViaPhone;
        }

        public KingIdConfig setDisableAuthViaPhone(boolean disableAuthViaPhone) {
            this.disableAuthViaPhone = disableAuthViaPhone;
            return this;
        }

        public boolean isDebug() {
            return debug;
        }

        public final void setDebug(boolean debug) {
            this.debug = debug;
        }

        public boolean isDisableExitLogin() {
            return disableExitLogin;
        }

        public void setDisableExitLogin(boolean disableExitLogin) {
            this.disableExitLogin = disableExitLogin;
        }

        /**
         * These static accessors read fields directly, so a null config throws
         * NullPointerException; the callback ones may return null when no callback was set.
         */
        public static OnKingIdLoginCallback getLoginCallbackOf(KingIdConfig config) {
            return config.loginCallback;
        }

        public static String getClientIdOf(KingIdConfig config) {
            return config.clientId;
        }

        public static String getClientSecretOf(KingIdConfig config) {
            return config.clientSecret;
        }

        /**
         * Static wrapper for the final setDebug, used by the constructor, initialized and the
         * controller's setDebug.
         */
        public static void setDebugOf(KingIdConfig config, boolean isDebug) {
            config.setDebug(isDebug);
        }

        public static OnKingIdExportCookie getExportCookieCallbackOf(KingIdConfig config) {
            return config.exportCookieCallback;
        }

        public static OnKingIdImportCookie getImportCookieCallbackOf(KingIdConfig config) {
            return config.importCookieCallback;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }

}
