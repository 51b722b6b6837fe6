/*
 * Import result: whether the cookie was set, or a coded failure.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdImportCookie extends OnKingIdResponse<Boolean> {
}
