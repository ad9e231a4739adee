/*
 * Obtains and verifies access tokens for the SDK and, once a token passes verification, may send
 * device setup broadcasts. Each entry point picks a backend by reading a properties file from the
 * app's assets. The file is chosen by the isPolaris secure setting and, when that is true, by the
 * selected-server setting. Its IS_POLARIS property then routes requests either to REST endpoints
 * built from format strings or to an AppAuth-based AuthManager and an AUTH_HOST. Network calls run
 * as AsyncTasks on the thread pool, and most outcomes reach the caller as a code and text passed
 * to sendMessage with the caller's Handler. Tokens holding the offline magic are instead checked
 * by starting an external service and waiting for its response broadcast. URL fields, the last
 * token and the pending handler and listener live in the shared instance, so a later call
 * overwrites what an earlier one may still be waiting on.
 */
package com.cybetra.homesdk.accountManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.SessionManager;
import com.cybetra.homesdk.accountManager.auth.AuthManager;
import com.cybetra.homesdk.accountManager.auth.AuthStateManager;
import com.cybetra.homesdk.accountManager.auth.AuthTokenGeneration;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;
import com.cybetra.homesdk.rest.CallBackListener;
import com.cybetra.homesdk.rest.HttpGetRequest;
import com.cybetra.homesdk.rest.HttpPostRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the static instance field. sendMessage, ACTION, isFirstTimeOpen,
 * onOREOPlatformAndHigher, isIseriesOreoAOSP and getEloIntentWithFlag are not declared here and
 * are inherited.
 */
public class AccountManager extends Consts {

    /**
     * Message codes sent to the caller's Handler. The TOKEN_VERIFY pair ends verification, the
     * ACCESS_TOKEN pair ends getEloAccessToken and the OAUTH_TOKEN pair ends getEloOAuthToken.
     * Request failures and setLoginResult use the bare code 35 instead.
     */
    public static final int TOKEN_VERIFY_FAIL = 53;
    public static final int TOKEN_VERIFY_SUCCESS = 55;
    public static final int ACCESS_TOKEN_VALID = 54;
    public static final int ACCESS_TOKEN_INVALID = 75;

    public static final int OAUTH_TOKEN_VALID = 56;
    public static final int OAUTH_TOKEN_INVALID = 83;
    /**
     * SETUP_OAUTH and SETUP_OAUTH_ERROR carry the AuthManager status callbacks wired up in
     * configureAuthManager.
     */
    public static final int IS_USER_LOGIN_OAUTH = 80;
    public static final int SETUP_OAUTH = 81;
    public static final int SETUP_OAUTH_ERROR = 82;
    private static final int TOKEN_EXPIRY_TIME_AVAILABLE = 62;

    public static int REQUEST_AUTH_LOGIN = 110;
    public static int REQUEST_AUTH_LOGOUT = 111;


    /**
     * Created by configureAuthManager. The lifecycle wrappers and getEloAccessToken check it for
     * null, but setLoginResult uses it directly.
     */
    private AuthManager authManager;

    /**
     * mTokenListener and mHandler hold the callbacks of the one pending offline verification.
     * verifyOfflineToken sets them and broadcastReceiver reads them.
     */
    private TokenListener mTokenListener;
    /**
     * Static and rewritten from the IS_POLARIS property on each isPolaris(context) call, so it
     * holds the last value read.
     */
    public static boolean isPolaris;
    /**
     * Eagerly created shared instance. The constructor is protected, so classes in the same
     * package and subclasses can still create further instances.
     */
    public static AccountManager instance = new AccountManager();
    private Handler mHandler;

    /**
     * Recognised values of the elo_selected_server secure setting, compared case-insensitively in
     * getSelectedServerFromSettings.
     */
    public static final String KEY_SERVER_PRODUCTION_POLARIS      = "polaris_production";
    public static final String KEY_SERVER_STAGING_POLARIS         = "polaris_staging";
    public static final String KEY_SERVER_ELO_POLARIS_DEV         = "polaris_elo_dev";
    public static final String KEY_SERVER_MT_POLARIS_DEV          = "polaris_mt_dev";

    /**
     * These URLs are set just before the request that uses them. getAccessToken and getOAuthToken
     * read their URL from these fields rather than from a parameter, so the caller must assign the
     * field first.
     */
    private String API_TOKEN_URL = "", OAUTH_TOKEN_URL = "", VERIFICATION_URL = "";
    private String TAG = AccountManager.class.getSimpleName();
    /**
     * Static, so values written through the instance setters are shared by every instance.
     * configureAuthManager fills clientId and discoveryUri from the loaded properties.
     */
    private static String clientId;
    private static Uri baseUri;
    private static Uri discoveryUri;
    /**
     * Last token passed to verifyEloToken. broadcastReceiver hands it to initialiseSDK after an
     * offline check succeeds.
     */
    private String Token = "";


    protected AccountManager() {
    }

    public static String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        AccountManager.clientId = clientId;
    }

    public static Uri getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(Uri baseUri) {
        AccountManager.baseUri = baseUri;
    }

    public static Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public void setDiscoveryUri(Uri discoveryUri) {
        AccountManager.discoveryUri = discoveryUri;
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Replaces the shared instance with the copy before returning it. After a clone, the
        // static instance no longer refers to the original object.
        instance = (AccountManager) super.clone();
        return instance;
    }


    /**
     * In the non-Polaris case, formats API_TOKEN_URL with the email and posts the password. It
     * then reports ACCESS_TOKEN_VALID with the extracted token, ACCESS_TOKEN_INVALID when that
     * token is empty, or code 35 with the error text. With isPolaris true, it only calls
     * submitAuth on the configured AuthManager and sends nothing itself.
     */
    public void getEloAccessToken(Context context, String userEmail, String password, Handler handler) {
        PrintLog.d("getEloAccessToken");
        if (!isPolaris(context)) {
            // The API_TOKEN_URL property is a format string whose placeholder the email fills.
            // This assignment must come before getAccessToken, which reads the field.
            API_TOKEN_URL = String.format(getProperties(context, "API_TOKEN_URL"), userEmail);
            PrintLog.d("url: " + API_TOKEN_URL);

            getAccessToken(userEmail, password, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    String accessToken = getTokenFromResponse(response);
                    if (!TextUtils.isEmpty(accessToken)) {
                        PrintLog.d("getEloAccessToken Success");
                        sendMessage(handler, ACCESS_TOKEN_VALID, accessToken);
                    } else {
                        PrintLog.d("getEloAccessToken Failure");
                        sendMessage(handler, ACCESS_TOKEN_INVALID, "Failure: token is empty." );
                    }
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.d("getEloAccessToken onFailure: " + errorResponse);
                    sendMessage(handler, 35, errorResponse);
                }
            });
        }
        else {
            PrintLog.d("getEloAccessToken");
            if (authManager != null) {
                authManager.submitAuth();
            }
        }
    }

    /**
     * Chooses the properties asset the same way getProperties does and stores DISCOVERY_URI and
     * CLIENT_ID in the static fields. It then builds the AuthManager, forwarding its status
     * callbacks as SETUP_OAUTH or SETUP_OAUTH_ERROR. The result is also kept in authManager for
     * the lifecycle wrappers and setLoginResult.
     */
    public AuthManager configureAuthManager(Activity activity, Handler handler) {
        String appConfigFile;

        String isPolaricsString = Settings.Secure.getString(activity.getContentResolver(), "isPolaris");
         // Boolean.parseBoolean gives false for a missing setting or any text other than true,
         // ignoring case. In that case the R.string.properties asset is used.
         boolean isPolaris = Boolean.parseBoolean(isPolaricsString);

        if (isPolaris) {
            appConfigFile = getSelectedServerFromSettings(activity);

        } else {
            appConfigFile = activity.getResources().getString(R.string.properties);
        }
        PrintLog.d(appConfigFile);
        Properties prop = loadProperties(activity, appConfigFile);
        setDiscoveryUri(Uri.parse(prop.getProperty("DISCOVERY_URI")));
        setClientId(prop.getProperty("CLIENT_ID"));

        authManager = new AuthManager(activity, new AuthManager.AuthStatus() {
            @Override
            public void onSuccess(String message) {
                PrintLog.d(message);
                sendMessage(handler, SETUP_OAUTH,message );
            }

            @Override
            public void onError(String message) {
                PrintLog.d(message);
                sendMessage(handler, SETUP_OAUTH_ERROR,message );
            }
        });
        return authManager;
    }

    public String getSelectedServerFromSettings(Context context) {
        String appConfigFile;
        // An unset setting or an unknown value falls back to the production file, because
        // equalsIgnoreCase returns false for null. KEY_SERVER_STAGING_POLARIS and
        // KEY_SERVER_ELO_POLARIS_DEV both map to the staging asset.
        String selectedServer = android.provider.Settings.Secure.getString(context.getContentResolver(), "elo_selected_server");
        if (KEY_SERVER_PRODUCTION_POLARIS.equalsIgnoreCase(selectedServer)) {
            appConfigFile = context.getResources().getString(R.string.properties_polaris_production);
        } else if (KEY_SERVER_STAGING_POLARIS.equalsIgnoreCase(selectedServer)) {
            appConfigFile = context.getResources().getString(R.string.properties_polaris_stg);
        } else if (KEY_SERVER_ELO_POLARIS_DEV.equalsIgnoreCase(selectedServer)) {
            appConfigFile = context.getResources().getString(R.string.properties_polaris_stg);
        } else if (KEY_SERVER_MT_POLARIS_DEV.equalsIgnoreCase(selectedServer)) {
            appConfigFile = context.getResources().getString(R.string.properties_polaris_mt_dev);
        }
        else {
            appConfigFile = context.getResources().getString(R.string.properties_polaris_production);
        }
        return appConfigFile;
    }

    /**
     * These lifecycle wrappers forward to AuthManager only once configureAuthManager has created
     * it; before that they do nothing.
     */
    public void stopAuthManager() {
        if (authManager != null) {authManager.onStop();}
    }

    public void startAuthManager() {
        if (authManager != null) {authManager.onStart();}
    }

    public void destroyAuthManager() {
        if (authManager != null) { authManager.onDestroy(); }
    }

    public void logoutAuthManager() {
        if (authManager != null) { authManager.endSession();}
    }


    /**
     * Stores the token for the offline path, then delegates to verifyToken. Only success is
     * handled here, with TOKEN_VERIFY_SUCCESS; every failure is sent by verifyToken or
     * broadcastReceiver.
     */
    public void verifyEloToken(Context context, String accessToken, Handler handler) {
        Token = accessToken;
        verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String tokenExpiresAt) {
                // The parameter receives the whole verification response on the online paths and
                // the text Success on the offline path.
                PrintLog.d("onSuccess: " + tokenExpiresAt);
                sendMessage(handler, TOKEN_VERIFY_SUCCESS, "TOKEN VERIFIED");
            }
        });
    }

    /**
     * Builds a timestamp and a signed header from the key and secret through AuthTokenGeneration
     * and sends both with a GET. The path auth/token is appended to the AUTH_HOST value with no
     * separator added, so a host value ending in a slash yields host/auth/token.
     */
    private void getOAuthTokenPolaris(String OAUTH_TOKEN_URL, String apikey, String secret, CallBackListener callBackListener) {
        PrintLog.d("Polaris : getOAuthTokenPolaris");
        String timestamp = AuthTokenGeneration.getCurrentTimestamp();
        String xDeviceAuth = AuthTokenGeneration.getAuthData(timestamp, apikey, secret);
        new HttpGetRequest(OAUTH_TOKEN_URL + "auth/token", xDeviceAuth,timestamp, callBackListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Non-Polaris: formats OAUTH_TOKEN_URL with the client ID, posts the secret and checks the
     * success marker in the raw text. Polaris: signs a GET and reads result.access_token from the
     * JSON. Either way the outcome is OAUTH_TOKEN_VALID with the token or OAUTH_TOKEN_INVALID with
     * a fixed text.
     */
    public void getEloOAuthToken(Context context, String clientID, String secret, Handler handler) {
        if (!isPolaris(context)) {
            PrintLog.d("getEloOAuthToken");
            OAUTH_TOKEN_URL = String.format(getProperties(context, "OAUTH_TOKEN_URL"), clientID);
                getOAuthToken(clientID, secret, new CallBackListener() {
                    @Override
                    public void onSuccess(String response) {
                        String accessToken = getTokenFromResponse(response);
                        if (!TextUtils.isEmpty(accessToken)) {
                            sendMessage(handler, OAUTH_TOKEN_VALID, accessToken);
                        } else {
                            sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                        }
                    }

                    @Override
                    public void onFailure(String errorResponse) {
                        PrintLog.d("getEloOAuthToken onFailure >> ");
                        sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                    }
                });
        }
        else {
            OAUTH_TOKEN_URL = getProperties(context,"AUTH_HOST");
            getOAuthTokenPolaris(OAUTH_TOKEN_URL, clientID, secret, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // getJSONObject and getString throw when result or access_token is missing
                        // or has another type. Any such body lands in the catch below and becomes
                        // OAUTH_TOKEN_INVALID.
                        JSONObject tokenObject = new JSONObject(response);
                        JSONObject resultObject = tokenObject.getJSONObject("result");
                        String access_token = resultObject.getString("access_token");
                        sendMessage(handler, OAUTH_TOKEN_VALID, access_token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                    }
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.d("getEloOAuthToken onFailure >> ");
                    sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                }
            });
        }
    }

    /**
     * An empty token fails at once. A token holding the offline magic goes to the external
     * service; otherwise isPolaris chooses the REST endpoint. On success the listener is called
     * before initialiseSDK, so the caller hears of success before any setup broadcast is sent.
     */
    protected void verifyToken(Context context, String accessToken, Handler handler, TokenListener tokenListener) {
        PrintLog.d("verifyToken");
        if (TextUtils.isEmpty(accessToken)) {
            invalidToken(handler, "Empty/null Token: '" + accessToken + "'");
            return;
        }
        else if (isOfflineToken(context, accessToken)) {
            verifyOfflineToken(context, accessToken, handler, tokenListener);
        }else if (!isPolaris(context)) {
            String uid;
            try {
                // The JWT payload's sub and iss claims become the user and organisation IDs. A
                // token that cannot be split, decoded or parsed fails here with TOKEN_VERIFY_FAIL
                // and never reaches the network.
                uid = getUserIdFromToken(accessToken);
            } catch (Exception e) {
                PrintLog.e("verifyToken UserId exception:" + e.getMessage());
                invalidToken(handler, "getUserIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
                return;
            }

            String oid;
            try {
                oid = getOrgIdFromToken(accessToken);
            } catch (Exception e) {
                PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
                invalidToken(handler, "getOrgIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
                return;
            }
            // VERIFICATION_URL is a two-placeholder format string filled with the user ID first
            // and the organisation ID second, e.g. sub u1 and iss o1 fill them in that order.
            VERIFICATION_URL = "" + String.format(getProperties(context, "VERIFICATION_URL"), uid, oid);

            new HttpGetRequest(VERIFICATION_URL, accessToken, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    // The verification body must contain the success marker and an authPayload
                    // value, or verification fails. initialiseSDK receives this extracted value,
                    // which shadows the method argument, not the original token.
                    String accessToken = getTokenFromResponse(response);
                    if (!TextUtils.isEmpty(accessToken)) {
                        tokenListener.onSuccess(response);
                        initialiseSDK(context, accessToken);
                    } else {
                        invalidToken(handler, "Failure: Please check your Credentials.");
                    }
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.d("verifyToken Failure >> " + errorResponse);
                    // In this branch a transport failure is reported as code 35 with the error
                    // text, whereas the Polaris branch sends TOKEN_VERIFY_FAIL.
                    sendMessage(handler, 35, errorResponse);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            PrintLog.d("Polaris : verifyToken");
            OAUTH_TOKEN_URL = getProperties(context,"AUTH_HOST");
            new HttpGetRequest(OAUTH_TOKEN_URL + "auth/token/verify", accessToken, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    // accessToken here is the method argument, already known to be non-empty, so
                    // any successful response counts as verified. The response body is passed to
                    // the listener unread.
                    if (!TextUtils.isEmpty(accessToken)) {
                        tokenListener.onSuccess(response);
                        initialiseSDK(context, accessToken);
                    } else {
                        invalidToken(handler, "Failure: Please check your Credentials.");
                    }
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.d("verifyToken Failure >> " + errorResponse);
                    invalidToken(handler, "Failure: Please check your Credentials.");
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posts a JSON body holding only the password. The email reaches the server solely through
     * API_TOKEN_URL, which getEloAccessToken formats.
     */
    private void getAccessToken(String userEmail, String password, CallBackListener callBackListener) {
        PrintLog.d("getAccessToken");
        JSONObject obj = new JSONObject();
        try {
            obj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String params = obj.toString();
        // Passed to HttpPostRequest as the accept version; the OAuth request below passes 1.0.0.
        String acceptVersion = "2.0.0";

        new HttpPostRequest(API_TOKEN_URL, params, acceptVersion, callBackListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Same shape as getAccessToken, but posts the secret under clientSecret to OAUTH_TOKEN_URL,
     * which getEloOAuthToken must set first. The client ID enters only through that formatted URL.
     */
    private void getOAuthToken( String apikey, String secret, CallBackListener callBackListener) {
        PrintLog.d("getAccessToken");
        JSONObject obj = new JSONObject();
        try {
            obj.put("clientSecret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String params = obj.toString();
        String acceptVersion = "1.0.0";

        new HttpPostRequest(OAUTH_TOKEN_URL, params, acceptVersion, callBackListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // Cuts the value after the last "authPayload" key out of the raw response text
    private String getTokenFromResponse(String response) {
        // The key with its quotes and colon is 14 characters, so offset 15 also skips the next
        // character, and the last three characters are dropped. For a body ending
        // "authPayload":"T1"}} the result is T1. The marker must appear exactly as "success":true
        // with no spaces; without it the result is empty, which callers treat as failure.
        PrintLog.d("getTokenFromResponse");
        String token = "";
        if (response.contains("\"success\":true")) {
            token = response.substring(response.lastIndexOf("\"authPayload\":") + 15, response.length() - 3);
        }
        return token;
    }

    /**
     * Verification failures sent from this class funnel through here as TOKEN_VERIFY_FAIL with the
     * reason text.
     */
    private void invalidToken(Handler statusHandler, String msg){
        PrintLog.d("invalidToken >> " + msg);
        sendMessage(statusHandler, TOKEN_VERIFY_FAIL, msg);
    }

    /**
     * Reads the sub claim from the decoded payload. getString throws if it is absent, and callers
     * turn that into TOKEN_VERIFY_FAIL.
     */
    private String getUserIdFromToken(String token) throws Exception {
        String tokenBody = decodeJWTBody(token);
        if (tokenBody == null || tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + token + "'");
        }
        JSONObject getJSONObject = new JSONObject(tokenBody);
        String userId = getJSONObject.getString("sub");
        return userId;
    }

    /**
     * Same as getUserIdFromToken, but reads the iss claim, which callers use as the organisation
     * ID.
     */
    private String getOrgIdFromToken(String token) throws Exception {
        String tokenBody = decodeJWTBody(token);
        if (tokenBody == null || tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + token + "'");
        }
        JSONObject getJSONObject = new JSONObject(tokenBody);
        String orgId = getJSONObject.getString("iss");
        return orgId;
    }

    private String decodeJWTBody(String JWTEncoded) throws Exception {
        // Splits header.payload.signature on dots and returns the payload's JSON text. The header
        // is decoded and discarded, so a malformed header still throws. A token with no dot throws
        // ArrayIndexOutOfBoundsException, which callers catch as a generic Exception.
        String[] split = JWTEncoded.split("\\.");
        getJson(split[0]);
        String body = getJson(split[1]);
        return body;
    }

    private String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE decodes the base64url alphabet of JWT segments. Base64.decode throws
        // IllegalArgumentException on bad input.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    /**
     * Throws when the response lacks an expires key. Otherwise it returns the text from a fixed
     * offset after the last sessionExpTimestamp key up to the last },"authPayload" sequence.
     */
    private String getTokenExpiryTime(String tokenResponse) throws Exception {
        if (!tokenResponse.contains("\"expires\":")) {
            throw new Exception();
        }
        String expiryTime = tokenResponse.substring(tokenResponse.lastIndexOf("\"sessionExpTimestamp\":") + 122, tokenResponse.lastIndexOf("},\"authPayload\""));
        return expiryTime;
    }

    private String getUserIdFromResponse(String response) {
        String UserId = "";
        if (response.contains("\"userId\":\"")) {
            // "userId":" including its opening quote is 10 characters, so the value runs to the
            // quote before ,"orgId". For ..."userId":"u7","orgId"... the result is u7.
            UserId = response.substring(response.lastIndexOf("\"userId\":\"") + 10, response.lastIndexOf("\",\"orgId\""));
        }
        return UserId;
    }

    private static String getOrgIdFromResponse(String response) {
        String orgId = "";
        if (response.contains("\"orgId\":\"")) {
            // "orgId":" including its opening quote is 9 characters, and the value ends at the
            // last "},"authPayload". For ..."orgId":"o9"},"authPayload"... the result is o9.
            orgId = response.substring(response.lastIndexOf("\"orgId\":\"") + 9, response.lastIndexOf("\"},\"authPayload\""));
        }
        return orgId;
    }

    private boolean isOfflineToken(Context context, String accessToken) {
        // Reads the magic from the fixed sdk.properties asset, not the server-specific file. If
        // that asset cannot be loaded, every token is treated as online.
        Properties prop = loadProperties(context,"sdk.properties");
        if (prop != null) {
            return accessToken.contains(prop.getProperty("OFFLINE_TOKEN_MAGIC"));
        } else {
            PrintLog.d("Properties null");
        }
        return false;
    }

    /**
     * Returns whichever of user ID and organisation ID could be read, in that order, so a failed
     * user ID leaves the organisation ID at index 0. Each failure sends its own TOKEN_VERIFY_FAIL,
     * so one call can produce two messages. An empty token returns an empty list after a single
     * failure message.
     */
    protected ArrayList<String> getUserInfo(String accessToken, Handler handler) {
        ArrayList<String> userInfo = new ArrayList<>();
        PrintLog.d("verifyToken");
        if (TextUtils.isEmpty(accessToken)) {
            invalidToken(handler, "Empty/null Token: '" + accessToken + "'");
            return userInfo;
        }

        String userId, orgId;
        try {
            userId = getUserIdFromToken(accessToken);
            userInfo.add(userId);
        } catch (Exception e) {
            PrintLog.e("verifyToken UserId exception:" + e.getMessage());
            invalidToken(handler, "getUserIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
        }
        try {
            orgId = getOrgIdFromToken(accessToken);
            userInfo.add(orgId);
        } catch (Exception e) {
            PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
            invalidToken(handler, "geOrgIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
        }
        return userInfo;
    }

    /**
     * Explicit component of the external service that checks offline tokens, plus the actions used
     * to ask it and to receive its answer.
     */
    private final static String ELO_API_PKG = "com.elo.secure";
    private final static String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";

    private final static String ACTION_VERIFY_TOKEN = "com.elo.secure.action.VERIFY_OFFLINE_TOKEN";

    private final static String ACTION_VERIFY_TOKEN_RESPONSE = "com.elo.secure.action.VERIFY_OFFLINE_TOKEN_RESPONSE";

    /**
     * Handles the answer to verifyOfflineToken. It unregisters itself before acting, then either
     * calls the stored listener and initialises the SDK with the stored Token, or reports
     * TOKEN_VERIFY_FAIL. An intent with no extras is ignored and leaves the receiver registered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("broadcastReceiver - onReceive");
            boolean tokenVerified;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing VALID_TOKEN extra counts as not verified.
                tokenVerified = bundle.getBoolean("VALID_TOKEN", false);
                try {
                    if (broadcastReceiver != null) {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. That exception, and any thrown by the listener, are
                        // reported through the catch as TOKEN_VERIFY_FAIL.
                        context.unregisterReceiver(broadcastReceiver);
                    }
                    if (tokenVerified) {
                        mTokenListener.onSuccess("Success");
                        initialiseSDK(context, Token);
                    }
                    else {
                        sendMessage(mHandler, TOKEN_VERIFY_FAIL, "Token verification error");
                    }
                } catch (Exception e) {
                    PrintLog.e("verifyOfflineToken - Exception:" + e);
                    sendMessage(mHandler, TOKEN_VERIFY_FAIL, "Token verification error:\n" + e.getMessage());
                }
            }
        }
    };

    private void verifyOfflineToken(Context context, String token, Handler handler, TokenListener tokenListener) {
        if (broadcastReceiver == null) {
            sendMessage(handler, TOKEN_VERIFY_FAIL, "Not able to verify the token");
        }
        else {
            // The handler and listener are stored in fields because the answer arrives later in
            // broadcastReceiver. A second call before that answer replaces them, so only the
            // latest caller hears back.
            mHandler = handler;
            mTokenListener = tokenListener;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_VERIFY_TOKEN_RESPONSE);
            // Only senders holding the elo.permission.ELO_SECURE permission can deliver the
            // response to this receiver.
            context.registerReceiver(broadcastReceiver, intentFilter, "elo.permission.ELO_SECURE", null);
            String packageName = context.getPackageName();
            Log.d(TAG, "PackageName: " + packageName);
            Intent intent = new Intent(ACTION_VERIFY_TOKEN);
            intent.setAction(ACTION_VERIFY_TOKEN);
            intent.putExtra("TOKEN", token);
            intent.putExtra("PACKAGE_NAME", packageName);
            // The intent is explicit, so it starts only the named service class, which receives
            // the token and the caller's package name as extras.
            intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(intent);
        }
    }

    /**
     * Action names built on the inherited ACTION prefix. All of them except
     * ACTION_RECEIVE_INCOMING_TOKEN are joined into DEFAULT_API_ACCESS.
     */
    private final String ACTION_RECEIVE_INCOMING_TOKEN = ACTION + "RECEIVE_INCOMING_TOKEN";
    private final String ACTION_INSTALL_PACKAGE_SILENT = ACTION + "INSTALL_PACKAGE_SILENT";
    private final String ACTION_UNINSTALL_PACKAGE_SILENT = ACTION + "UNINSTALL_PACKAGE_SILENT";
    private final String ACTION_TRIGGER_OTA = ACTION + "TRIGGER_OTA";
    private final String ACTION_PACKAGE_ADDED_STATUS = ACTION + "PACKAGE_ADDED_STATUS";
    private final String ACTION_PACKAGE_REMOVED_STATUS = ACTION + "PACKAGE_REMOVED_STATUS";
    private final String ACTION_APPLY_OTA = ACTION + "APPLY_OTA";
    private final String ACTION_STICKY_ANDROID_HOME_MODE_SUPPORT = ACTION + "STICKY_ANDROID_HOME_MODE_SUPPORT";
    private final String ACTION_PACKAGE_STATUS_CHANGE = ACTION + "PACKAGE_STATUS_CHANGE";
    private final String ACTION_KILL_PACKAGE_PROCESS = ACTION + "KILL_PACKAGE_PROCESS";
    private final String ACTION_FACTORY_RESET = ACTION + "FACTORY_RESET_DEVICE";
    private final String ACTION_CHECK_DEVICE_GOOGLE_KEY = ACTION + "CHECK_DEVICE_GOOGLE_KEY";
    private final String ACTION_CHANGE_ORIENTATION = ACTION + "CHANGE_ORIENTATION";

    /**
     * Plain concatenation with no separator between action names, sent as the apiaccess extra by
     * setOSWhitelist.
     */
    private final String DEFAULT_API_ACCESS = ACTION_INSTALL_PACKAGE_SILENT + ACTION_UNINSTALL_PACKAGE_SILENT
            + ACTION_TRIGGER_OTA + ACTION_PACKAGE_ADDED_STATUS + ACTION_PACKAGE_REMOVED_STATUS + ACTION_APPLY_OTA
            + ACTION_STICKY_ANDROID_HOME_MODE_SUPPORT + ACTION_PACKAGE_STATUS_CHANGE + ACTION_KILL_PACKAGE_PROCESS
            + ACTION_FACTORY_RESET + ACTION_CHECK_DEVICE_GOOGLE_KEY + ACTION_CHANGE_ORIENTATION;

    /**
     * Sends one ordered broadcast, limited to receivers holding the ELO_SECURE permission. It
     * carries TOKEN_MAGIC from the selected properties file, fixed token, orgId and userId texts,
     * and DEFAULT_API_ACCESS. Nothing is sent if the file fails to load.
     */
    private void setOSWhitelist(Context context) {
        String appConfigFile ;
        String isPolaricsString = Settings.Secure.getString(context.getContentResolver(), "isPolaris");
        boolean isPolaris = Boolean.parseBoolean(isPolaricsString);
        if (isPolaris) {
            appConfigFile = instance.getSelectedServerFromSettings(context);
        } else {
            appConfigFile = context.getResources().getString(R.string.properties);
        }
        Properties prop = loadProperties(context, appConfigFile);

        if (prop != null) {
            String organizationId = "dummy";
            String userId = "dummy";
            String accessToken = "dummy";
            Intent intent = new Intent(ACTION_RECEIVE_INCOMING_TOKEN);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach apps in the stopped
            // state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction(ACTION_RECEIVE_INCOMING_TOKEN);
            intent.putExtra("magic", prop.getProperty("TOKEN_MAGIC"));
            intent.putExtra("token", accessToken);
            intent.putExtra("orgId", organizationId);
            intent.putExtra("userId", userId);
            intent.putExtra("apiaccess", DEFAULT_API_ACCESS);
            // No result receiver is given, so the outcome of this ordered broadcast is never read.
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
        } else {
            PrintLog.d("Properties is null");
        }
    }

    private void initialiseSDK(Context context, String accessToken) {
        // The inherited isFirstTimeOpen flag is cleared right after, so the whitelist broadcast
        // goes out only on a call made while it is still true.
        if (isFirstTimeOpen) {
            PrintLog.d("Execute after open it for first time");
            setOSWhitelist(context);
        }
        isFirstTimeOpen = false;
        if (onOREOPlatformAndHigher() && isIseriesOreoAOSP()) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            // The string null is the default for a key never written, so the attestation check
            // repeats on each initialisation until deviceKeyReceiver stores a result.
            if (sessionManager.get("isAttestationKeyProvisioned", "null").equalsIgnoreCase("null"))
                checkAttestationKey(context, accessToken);
        }
    }


    /**
     * Returns null instead of throwing when the asset is missing or unreadable. try-with-resources
     * closes the stream on every path.
     */
    private Properties loadProperties(Context context, String appConfigFile) {
        Properties appProp = new Properties();
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(appConfigFile)) {
            appProp.load(inputStream);
            return appProp;
        } catch (IOException e) {
            PrintLog.d("loadProperties IOException File not found in asset folder" + e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            PrintLog.d("Exception asset folder" + e);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Resolves the properties file the same way configureAuthManager and setOSWhitelist do, then
     * returns the value for KEY. The result is an empty string when the file fails to load and
     * null when the key is absent. The asset is reopened and parsed on every call.
     */
    private String getProperties(Context context, String KEY) {
        String appConfigFile;
        String isPolaricsString = Settings.Secure.getString(context.getContentResolver(), "isPolaris");
        boolean isPolaris = Boolean.parseBoolean(isPolaricsString);

        if (isPolaris) {
            appConfigFile = instance.getSelectedServerFromSettings(context);

        } else {
            appConfigFile = context.getResources().getString(R.string.properties);
        }
        Properties prop = loadProperties(context, appConfigFile);

        if (prop != null) {
            return prop.getProperty(KEY);
        }
        return "";
    }

    public boolean isPolaris(Context context) {
        // parseBoolean turns both an empty string and null into false, so a missing file or key
        // selects the non-Polaris paths.
        isPolaris = Boolean.parseBoolean(getProperties(context, "IS_POLARIS"));
        return isPolaris;
    }


    private BroadcastReceiver deviceKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs last in the ordered broadcast. getResultData returns whatever the receivers
            // before it set, or the initial null, and only a non-null result is stored.
            String isAttestationKeyProvisioned = getResultData();
            PrintLog.i("deviceKeyReceiver - onReceive(): Result:" + isAttestationKeyProvisioned);
            if (isAttestationKeyProvisioned != null) {
                setAttestationKeyProvisionedStatus(context, isAttestationKeyProvisioned);
            }
        }
    };
    private void checkAttestationKey(Context context, String accessToken) {
        if (deviceKeyReceiver == null) {
            PrintLog.e("deviceKeyReceiver is null");
            return;
        }
        // The inherited getEloIntentWithFlag is called with the token and action, and the action
        // is set again on the returned intent.
        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CHECK_DEVICE_GOOGLE_KEY);
        intent.setAction(ACTION_CHECK_DEVICE_GOOGLE_KEY);
        // Sent with initial result code -1 and no initial data; deviceKeyReceiver is the final
        // receiver that reads the result.
        context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", deviceKeyReceiver, null, -1, null, null);
    }

    private void setAttestationKeyProvisionedStatus(Context context, String isAttestationKeyProvisioned) {
        PrintLog.d("isAttestationKeyProvisioned >> " + isAttestationKeyProvisioned);
        // SessionManager.set returns false on a failed write. The failure is only logged, so the
        // next initialiseSDK repeats the check.
        if (!SessionManager.getInstance(context).set("isAttestationKeyProvisioned", isAttestationKeyProvisioned)) {
            PrintLog.e("Fail to Set Preference isAttestationKeyProvisioned >> " + isAttestationKeyProvisioned);
        }
    }

    /**
     * Handles the intent returned from the AppAuth login activity. It records the response or
     * error in AuthStateManager, then either exchanges the authorization code through authManager,
     * passing handler along, or sends code 35 with a reason.
     */
    public void setLoginResult(Context context, Intent data, Handler handler) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // Only logs whether the stored state was already authorised before this result is applied;
        // the flow does not depend on it.
        if (AuthStateManager.getInstance(context).getCurrent().isAuthorized()) {
            PrintLog.d("isAuthorized()true");
        } else {
            PrintLog.d("isAuthorized()false");
        }
        if (response != null || ex != null) {
            AuthStateManager.getInstance(context).updateAfterAuthorization(response, ex);
        }
        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required
            AuthStateManager.getInstance(context).updateAfterAuthorization(response, ex);

            // Requires configureAuthManager to have run first, because authManager is used here
            // without a null check.
            authManager.exchangeAuthorizationCode(response, handler);

        } else if (ex != null) {
            sendMessage(handler, 35, "Authorization flow failed: " + ex.getMessage());
        } else {
            sendMessage(handler, 35, "No authorization state retained - reauthorization required");
        }
    }


}
