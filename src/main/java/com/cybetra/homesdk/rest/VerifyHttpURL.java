/*
 * Probes a URL off the main thread with a HEAD request and reports the outcome to a listener once
 * back on the main thread. doInBackground records the status code in responseCode, and
 * onPostExecute picks the callback from that code, not from the returned string.
 */
package com.cybetra.homesdk.rest;

import android.os.AsyncTask;

import com.cybetra.homesdk.common.PrintLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a URL answers (an HTTP HEAD request answered with 200) without fetching it. The
 * listener hears on the main thread: onSuccess with the URL, onFailure with the reason.
 */
public class VerifyHttpURL extends AsyncTask<Void, Void, String> {

    private final String url;
    private final CallBackListener responseListener;
    /**
     * Stays 0 when the request throws, so onPostExecute then takes the failure branch and passes
     * on the exception message.
     */
    private int responseCode = 0;

    public VerifyHttpURL(String url, CallBackListener responseListener) {
        this.url = url;
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            responseCode = connection.getResponseCode();
            connection.disconnect();
            // A redirect or any other non-200 code counts as a failure; the message then carries
            // the code and the URL.
            return responseCode == HttpURLConnection.HTTP_OK ? url
                    : "Http request failed: response code: " + responseCode + " url: " + url;
        } catch (IOException | RuntimeException e) {
            PrintLog.e("VerifyHttpURL " + url + ": " + e);
            return "" + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        PrintLog.d("VerifyHttpURL responseCode >> " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseListener.onSuccess(result);
        } else {
            responseListener.onFailure(result);
        }
    }
}
