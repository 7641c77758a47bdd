package com.sytarix.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the host's http module: an okhttp callback split into success (a 2xx answer, with
 * its body) and failure (any other answer, or no answer: code -1).
 */
public abstract class ResponseSuccessFulCallback implements Callback {

    protected abstract void onCallbackSuccess(Call call, String response);

    protected abstract void onFail(int code, String message);

    @Override
    public void onFailure(Call call, IOException e) {
        onFail(-1, String.valueOf(e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                onCallbackSuccess(call, body == null ? "" : body.string());
            } else {
                onFail(response.code(), response.message());
            }
        } catch (IOException e) {
            onFail(response.code(), String.valueOf(e.getMessage()));
        }
    }
}
