package com.cybetra.homesdk.rest;

import android.os.AsyncTask;

import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** POSTs a JSON body; the reply reaches the listener on the main thread, as HttpGetRequest. */
public class HttpPostRequest extends AsyncTask<String, Void, String> {

    private String url;
    private String params;
    private String acceptVersion;
    private CallBackListener responseListener;
    private int responseCode = 0;

    public HttpPostRequest(String url, String params, String acceptVersion, CallBackListener responseListener) {
        this.url = url;
        this.params = params;
        this.acceptVersion = acceptVersion;
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(String... strings) {
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("accept-version", acceptVersion);
            connection.setRequestProperty("cache-control", "no-cache");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes("UTF-8"));
            }

            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder stringBuilder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        stringBuilder.append(inputLine);
                    }
                }
                result = stringBuilder.toString();
            } else {
                result = "Http request failed: response code: " + responseCode +
                        " url: " + connection.getURL();
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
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
