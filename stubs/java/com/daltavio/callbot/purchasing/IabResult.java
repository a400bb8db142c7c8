package com.daltavio.callbot.purchasing;

/**
 * Billing stand-in (see IabHelper): the outcome of a call to the store.
 */
public class IabResult {

    private final boolean success;

    public IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
