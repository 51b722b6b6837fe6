/*
 * Reads user_id, username and email from the data object. optString turns a missing key into "",
 * so these getters never return null after convertToObj.
 */
package com.solvevia.kingidsdk.entities;

import org.json.JSONObject;

public class UserInfo {
    public String userId;
    public String username;
    public String email;

    public static UserInfo convertToObj(JSONObject json) {
        UserInfo userInfo = new UserInfo();
        userInfo.userId = json.optString("user_id");
        userInfo.username = json.optString("username");
        userInfo.email = json.optString("email");
        return userInfo;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
