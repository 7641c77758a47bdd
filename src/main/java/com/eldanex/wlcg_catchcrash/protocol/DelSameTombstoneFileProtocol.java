package com.eldanex.wlcg_catchcrash.protocol;

import android.content.Context;

/**
 * Handles a tombstone file given by path, for removal of duplicate crash records.
 */
public interface DelSameTombstoneFileProtocol {


    void calculate(Context context, String tombstonePath);
}
