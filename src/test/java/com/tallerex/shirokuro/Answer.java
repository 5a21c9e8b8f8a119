/*
 * Records the answer to one request: either the status and value, or the error code and status.
 * done is set last, so a poller that sees it also sees the other fields. The fields are volatile
 * because the callbacks run on the request thread.
 */
package com.tallerex.shirokuro;

import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;

/** Keeps what one request answered; await() runs the main looper until it came. */
public class Answer<T> implements BsmoOnRequestResultListener<T> {
    public volatile boolean done;
    /**
     * Stays null unless onError was called.
     */
    public volatile Integer errorCode;
    public volatile int status;
    public volatile T value;

    @Override
    public void onResponse(int statusCode, T result) {
        status = statusCode;
        value = result;
        done = true;
    }

    @Override
    public void onError(int errorCode, int statusCode) {
        this.errorCode = errorCode;
        status = statusCode;
        done = true;
    }

    public Answer<T> await() throws InterruptedException {
        // Polls the main looper for up to ten seconds, then fails with an AssertionError.
        Host.waitFor(() -> done);
        return this;
    }
}
