package com.telrobex.iap.play_v3;

/**
 * Outcome of an IabHelper operation: a billing v3 response code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * response is a billing v3 code or the helper's -1001. Only 0 counts as success, and only 1
     * counts as canceled.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isCanceled() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
