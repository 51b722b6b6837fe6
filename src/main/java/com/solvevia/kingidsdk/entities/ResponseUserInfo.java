/*
 * Parses the user-info answer. signal is the only required key: without it getInt throws and the
 * result is null, just as for the "" that a failed request gives. A missing message, error_code or
 * data defaults to "", 0 or a null userInfo.
 */
package com.solvevia.kingidsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUserInfo {
    public int signal;
    public String message;
    public int errorCode;
    public UserInfo userInfo;

    /** The service's answer: {"signal", "message", "error_code", "data": {user}}; null for other text. */
    public static ResponseUserInfo convertToObj(String json) {
        try {
            JSONObject object = new JSONObject(json);
            ResponseUserInfo response = new ResponseUserInfo();
            response.signal = object.getInt("signal");
            response.message = object.optString("message");
            response.errorCode = object.optInt("error_code");
            JSONObject data = object.optJSONObject("data");
            // If data is absent or is not an object, userInfo stays null, so callers must check it
            // before use.
            response.userInfo = data == null ? null : UserInfo.convertToObj(data);
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
