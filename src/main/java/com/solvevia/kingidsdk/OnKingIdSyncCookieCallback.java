/*
 * Sync result: success as a Boolean, or a failure with its code.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdSyncCookieCallback extends OnKingIdResponse<Boolean> {
}
