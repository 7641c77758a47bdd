package com.eldanex.storage.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytarix.bridge.listener.GetUniqueIdListener;

import java.util.UUID;

/**
 * Stand-in for the host app's storage module: a UUID made on first ask and kept in
 * SharedPreferences, so the install keeps one id.
 */
public class UniqueIdImpl implements UniqueIdProtocol {

    private static final String PREFS = "wl_storage_unique_id";
    private static final String KEY = "unique_id";

    @Override
    public void get(Context context, GetUniqueIdListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uniqueId = prefs.getString(KEY, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, uniqueId).apply();
        }
        listener.getSuccess(uniqueId);
    }
}
