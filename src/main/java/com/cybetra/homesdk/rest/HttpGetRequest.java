/*
 * Runs one HTTP GET on a background thread against the URL given at construction and hands the
 * result to a CallBackListener on the main thread. doInBackground picks the auth headers from
 * AccountManager.instance.isPolaris and from whether a token is present. It reads the body only on
 * status 200 and records the status in responseCode. onPostExecute then reads that field to choose
 * onSuccess or onFailure, so it relies on AsyncTask running the two in that order.
 */
package com.cybetra.homesdk.rest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetRequest extends AsyncTask<String, Void, String> {

    public static final String AUTHORIZATION = "Authorization";

    private String url;
    private String token;
    private CallBackListener responseListener;
    /**
     * Stays 0 if an IOException is thrown before any status arrives, which makes onPostExecute
     * report failure.
     */
    private int responseCode = 0;

    private String xDeviceAuth;
    private String timestamp;

    /**
     * constructor
     *
     * @param url url
     */
    public HttpGetRequest(String url, String token, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.token = token;
        this.url = url;
    }

    /**
     * constructor
     *
     * @param url url
     */
    public HttpGetRequest(String url, String xDeviceAuth, String timestamp, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.timestamp = timestamp;
        this.xDeviceAuth = xDeviceAuth;
        this.url = url;
    }

    /**
     * @param params request params
     * @return response string
     */
    @Override
    protected String doInBackground(String... params) {

        // The varargs passed to execute are ignored; only the constructor URL is requested.
        String stringUrl = url;

        String result;
        String inputLine;
        try {
            URL myUrl = new URL(stringUrl);

            HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("accept-version", "1.0.0");
            if (AccountManager.instance.isPolaris) {
                // TextUtils.isEmpty treats both null and empty as missing, so an instance from the
                // second constructor, whose token is null, always takes the timestamp and
                // device-auth branch here.
                if (!TextUtils.isEmpty(token)){
                    connection.setRequestProperty(AUTHORIZATION, "Bearer " + token);
                } else {
                    connection.setRequestProperty("REQUEST-TIMESTAMP", timestamp);
                    connection.setRequestProperty("X-DEVICE-AUTH", xDeviceAuth);
                }
            } else {
                // Outside Polaris mode the token is sent as-is, without the Bearer prefix.
                connection.setRequestProperty("authpayload", token);
            }
            connection.setRequestProperty("cache-control", "no-cache");

            connection.setRequestMethod("GET");

            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);

            connection.connect();

            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream(), "UTF-8");

                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line terminators, so a multi-line body is joined without
                // newlines.
                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }
                reader.close();
                streamReader.close();
                result = stringBuilder.toString();

            } else {
                // Any non-200 status, for example 404, yields this text, and onPostExecute routes
                // it to onFailure.
                result = "Http request failed: response code: " + responseCode +
                        " url: " + connection.getURL();
            }

            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            // String concatenation turns a null exception message into the text "null" rather than
            // a null result.
            result = "" + e.getMessage();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        PrintLog.d("onPostExecute responseCode >> " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseListener.onSuccess(result);
        } else {
            responseListener.onFailure(result);
        }
    }
}
