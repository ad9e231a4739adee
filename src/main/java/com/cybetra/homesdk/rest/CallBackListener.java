package com.cybetra.homesdk.rest;

/** Result of an SDK HTTP request, on the main thread. */
public interface CallBackListener {

    void onSuccess(String response);

    void onFailure(String errorResponse);
}
