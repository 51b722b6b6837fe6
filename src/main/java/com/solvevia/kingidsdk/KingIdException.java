/*
 * The failure passed to callbacks, carrying a numeric code beside the message.
 */
package com.solvevia.kingidsdk;

public class KingIdException extends Exception {
    public int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
