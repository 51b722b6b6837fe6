/*
 * Wraps the access token string and keeps it in preferences under access_token, where an empty
 * value means there is no token.
 */
package com.solvevia.kingidsdk.entities;

import android.content.Context;
import android.text.TextUtils;

import app.cookiesync.DeviceHelper;

public class AccessToken {
    public static final String KEY_ACCESS_TOKEN = "access_token";

    public String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        String token = (String) DeviceHelper.getPref(context, KEY_ACCESS_TOKEN, "");
        return TextUtils.isEmpty(token) ? null : new AccessToken(token);
    }

    /**
     * Null is stored as "", which getCurrentAccessToken then returns as null, so passing null
     * clears the token.
     */
    public static void setAccessToken(Context context, AccessToken accessToken) {
        DeviceHelper.putPref(context, KEY_ACCESS_TOKEN, accessToken == null ? "" : accessToken.getAccessToken());
    }
}
