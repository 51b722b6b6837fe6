/*
 * Two-way callback: onSuccess with the result, or onFailed with a coded exception.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdResponse<T> {
    void onSuccess(T result);

    void onFailed(KingIdException exception);
}
