/*
 * Export result: the encrypted cookie wrapped in a CookieSync, or a failure.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.CookieSync;

public interface OnKingIdExportCookie extends OnKingIdResponse<CookieSync> {
}
