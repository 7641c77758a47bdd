package com.eldanex.storage.protocol;

import android.content.Context;

import com.sytarix.bridge.listener.GetUniqueIdListener;

/**
 * Stand-in for the host app's storage module: hands this install's unique id to the listener.
 */
public interface UniqueIdProtocol {

    void get(Context context, GetUniqueIdListener listener);
}
