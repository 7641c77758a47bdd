/*
 * Adapts the success and failure hooks of ResponseSuccessFulCallback to two abstract methods, so a
 * subclass only implements onCallbackSuccessImpl and onFailImpl; each override forwards its
 * arguments unchanged.
 */
package com.eldanex.wlcg_catchcrash.listener;

import androidx.annotation.NonNull;

import com.sytarix.http.ResponseSuccessFulCallback;

import okhttp3.Call;

public abstract class CrashHttpCallback extends ResponseSuccessFulCallback {
    
    
    public abstract void onCallbackSuccessImpl(@NonNull Call call, @NonNull String result);
    
    public abstract void onFailImpl(int code, @NonNull String message);
    
    @Override
    public void onCallbackSuccess(@NonNull Call call, @NonNull String result) {
        onCallbackSuccessImpl(call, result);
    }
    
    @Override
    public void onFail(int code, @NonNull String message) {
        onFailImpl(code, message);
    }
}
