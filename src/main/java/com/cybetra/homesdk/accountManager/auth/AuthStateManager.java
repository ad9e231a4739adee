package com.cybetra.homesdk.accountManager.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetra.homesdk.common.PrintLog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/** The OAuth login state (AppAuth's AuthState), kept in the SDK's preferences. */
public class AuthStateManager {

    private static final String PREFS = "homesdk_auth";
    private static final String KEY_STATE = "state";
    private static AuthStateManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private AuthState current;

    private AuthStateManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AuthStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = new AuthState();
            String json = preferences.getString(KEY_STATE, null);
            if (json != null) {
                try {
                    current = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    PrintLog.e("AuthStateManager - stored state unreadable: " + e);
                }
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        current = state;
        preferences.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }
}
