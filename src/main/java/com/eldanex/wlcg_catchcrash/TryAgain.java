/*
 * Tracks retries against a limit fixed at construction; canTryAgain only reads the count, so
 * callers must call doTryAgain for each retry they make.
 */
package com.eldanex.wlcg_catchcrash;

import android.util.Log;

public class TryAgain {
    private int mCurrentTryCount;
    private int mMaxTryCount;
    private String TAG;

    public TryAgain(String prefixTAG,int MaxTryCount){
        TAG = CrashTAGUtils.buildLogTAG(prefixTAG);
        mCurrentTryCount = 0;
        mMaxTryCount = MaxTryCount;
        Log.i(TAG,"MaxTryCount = " + mMaxTryCount);
    }

    public boolean canTryAgain(){
        // With a limit of 3, counts 0, 1 and 2 allow a retry; a zero or negative limit never
        // allows one.
        boolean isNeedTryAgain = mCurrentTryCount < mMaxTryCount;
        Log.i(TAG,"can tryAgain = " + isNeedTryAgain);
        return isNeedTryAgain;
    }

    public void doTryAgain(){
        Log.i(TAG,"do tryAgain!");
        mCurrentTryCount++;
    }

    public int getCurrentTryCount(){
        return mCurrentTryCount;
    }
}
