/*
 * Collects each callback outcome in a blocking queue, so a test can read the outcomes in arrival
 * order whether the SDK calls back on the test thread or on another. The nested classes only bind
 * the type parameter to each SDK callback type.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What a callback was given, in order: the result, or the KingIdException; next() waits for async calls. */
public class Results<T> implements OnKingIdResponse<T> {
    private final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();

    @Override
    public void onSuccess(T result) {
        got.add(result);
    }

    @Override
    public void onFailed(KingIdException exception) {
        got.add(exception);
    }

    public Object next() throws InterruptedException {
        return next(10);
    }

    public Object next(int seconds) throws InterruptedException {
        // poll gives null once the timeout passes, so a callback that never comes shows up as null
        // instead of hanging the test; next() waits up to 10 seconds.
        return got.poll(seconds, TimeUnit.SECONDS);
    }

    public int nextCode() throws InterruptedException {
        // Throws ClassCastException if the next item was a result, and NullPointerException if
        // nothing arrived in time.
        return ((KingIdException) next()).getCode();
    }

    public static class Login extends Results<AccessToken> implements OnKingIdLoginCallback {}

    public static class Sync extends Results<Boolean> implements OnKingIdSyncCookieCallback {}

    public static class Export extends Results<CookieSync> implements OnKingIdExportCookie {}

    public static class Import extends Results<Boolean> implements OnKingIdImportCookie {}
}
