/*
 * Holds an encrypted cookie and its creation time in milliseconds. The one-argument constructor
 * stamps the current time; the empty one leaves it at 0.
 */
package com.solvevia.kingidsdk.entities;

public class CookieSync {
    public String cookie;
    public long createAt;

    public CookieSync() {
    }

    public CookieSync(String cookie) {
        this.cookie = cookie;
        this.createAt = System.currentTimeMillis();
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
