package com.cybetra.homesdk.accountManager.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;

/**
 * The OAuth login flow on Polaris (AppAuth): the server's configuration from the discovery URI,
 * the login page in the browser, the code exchanged for the user's access token, and logout.
 */
public class AuthManager {

    public interface AuthStatus {
        void onSuccess(String message);

        void onError(String message);
    }

    private final Activity activity;
    private final AuthStatus authStatus;
    private final AuthStateManager stateManager;
    private AuthorizationService authService;
    private AuthorizationRequest authRequest;

    public AuthManager(Activity activity, AuthStatus authStatus) {
        this.activity = activity;
        this.authStatus = authStatus;
        stateManager = AuthStateManager.getInstance(activity);
        authService = new AuthorizationService(activity);
        AuthorizationServiceConfiguration.fetchFromUrl(AccountManager.getDiscoveryUri(), (config, ex) -> {
            if (config == null) {
                authStatus.onError("Failed to retrieve discovery document: " + (ex == null ? "" : ex.getMessage()));
                return;
            }
            stateManager.replace(new AuthState(config));
            authRequest = new AuthorizationRequest.Builder(config, AccountManager.getClientId(),
                    ResponseTypeValues.CODE, getRedirectUri())
                    .setScope("openid")
                    .build();
            authStatus.onSuccess("Discovery document retrieved");
        });
    }

    private Uri getRedirectUri() {
        return Uri.parse(activity.getPackageName() + ":/oauth2redirect");
    }

    /** Opens the login page; its result comes back to the activity as REQUEST_AUTH_LOGIN. */
    public void submitAuth() {
        if (authRequest == null) {
            authStatus.onError("Authorization is not configured yet");
            return;
        }
        activity.startActivityForResult(authService.getAuthorizationRequestIntent(authRequest),
                AccountManager.REQUEST_AUTH_LOGIN);
    }

    /** Trades the login's code for the user's access token (ACCESS_TOKEN_VALID to the handler). */
    public void exchangeAuthorizationCode(AuthorizationResponse response, Handler handler) {
        authService.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, ex) -> {
            stateManager.updateAfterTokenResponse(tokenResponse, ex);
            if (tokenResponse != null && tokenResponse.accessToken != null) {
                Consts.sendMessage(handler, AccountManager.ACCESS_TOKEN_VALID, tokenResponse.accessToken);
            } else {
                Consts.sendMessage(handler, AccountManager.ACCESS_TOKEN_INVALID,
                        "Token exchange failed: " + (ex == null ? "" : ex.getMessage()));
            }
        });
    }

    /** Opens the server's logout page (REQUEST_AUTH_LOGOUT) and forgets the login. */
    public void endSession() {
        AuthState state = stateManager.getCurrent();
        AuthorizationServiceConfiguration config = state.getAuthorizationServiceConfiguration();
        if (config == null) {
            PrintLog.d("endSession - not configured");
            return;
        }
        if (config.endSessionEndpoint != null && state.getIdToken() != null) {
            EndSessionRequest request = new EndSessionRequest.Builder(config)
                    .setIdTokenHint(state.getIdToken())
                    .setPostLogoutRedirectUri(getRedirectUri())
                    .build();
            activity.startActivityForResult(authService.getEndSessionRequestIntent(request),
                    AccountManager.REQUEST_AUTH_LOGOUT);
        }
        stateManager.replace(new AuthState(config));
    }

    public void onStart() {
        if (authService == null) {
            authService = new AuthorizationService(activity);
        }
    }

    public void onStop() {
        // the service is kept until onDestroy
    }

    public void onDestroy() {
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
    }
}
