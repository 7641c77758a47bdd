package com.sytarix.bridge.listener;

/**
 * Stand-in for the host's bridge module: receives the install's unique id.
 */
public interface GetUniqueIdListener {

    void getSuccess(String uniqueId);
}
