package com.cybetra.homesdk.accountManager;

/** Called once a token has been verified. */
public interface TokenListener {

    void onSuccess(String message);
}
