package com.cybetra.homesdk.cybetra;

import com.cybetra.homesdk.accountManager.AccountManager;

/** The SDK's face for its tokens: the account manager under the SDK's name. */
public class CybeTra extends AccountManager {

    public static CybeTra instance = new CybeTra();

    private CybeTra() {
    }
}
