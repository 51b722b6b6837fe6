/*
 * Login result from the sign-in screen: the new token or a failure.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public interface OnKingIdLoginCallback extends OnKingIdResponse<AccessToken> {
}
