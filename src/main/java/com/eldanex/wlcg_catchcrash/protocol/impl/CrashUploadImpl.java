/*
 * Submits crash and ANR files for upload. upload returns early when uploading is switched off or
 * the evdato log directory does not exist. Otherwise it lists files with the java, native and anr
 * suffixes, wraps each one in a CrashUploadRunnable, and drains that list into AsyncTask.run with
 * the argument 100.
 */
package com.eldanex.wlcg_catchcrash.protocol.impl;

import android.content.Context;
import android.util.Log;

import com.eldanex.wlcg_catchcrash.AsyncTask;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.CrashUploadRunnable;
import com.eldanex.wlcg_catchcrash.protocol.CrashUploadProtocol;

import java.io.File;
import java.util.LinkedList;

import evdato.CrashFileUtils;
import evdato.EvdaTo;

public class CrashUploadImpl implements CrashUploadProtocol {

    private static final String TAG = CrashTAGUtils.buildLogTAG("UploadImpl");
    /**
     * The list is drained completely on each call, so it is empty between calls to upload.
     */
    private LinkedList<CrashUploadRunnable> mCrashUploadRunnableList = new LinkedList<>();

    @Override
    public void upload(Context context) {
        if (!CrashCatchFactory.getInstance().isUploadCrashFile()) {
            Log.d(TAG, "设置为不上传崩溃/anr文件------仅供自测------发布时不应该出现此日志");
            return;
        }
        String crashDir = EvdaTo.getLogDir();
        File dir = new File(crashDir);
        if (!dir.exists()) {
            return;
        }
        // Only these three suffixes are collected; other files in the log directory are ignored.
        File[] crashFiles = CrashFileUtils.listCrashFiles(new String[]{".java.evdato", ".native.evdato", ".anr.evdato"});
        for (File crashFile : crashFiles) {
            mCrashUploadRunnableList.offer(new CrashUploadRunnable(crashFile));
        }
        if (mCrashUploadRunnableList.isEmpty()) {
            Log.d(TAG, "-------do not has any crash or anr-------");
        }
        while (!mCrashUploadRunnableList.isEmpty()) {
            // poll removes the head of the list, so tasks are submitted in listing order and the
            // loop ends once the list is empty.
            AsyncTask.run(mCrashUploadRunnableList.poll(), 100);
        }
    }
}
