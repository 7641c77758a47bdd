/*
 * Removes duplicate ANR files. calculate parses the given ANR file, then scans every .anr.evdato
 * file and deletes each other file whose stack MD5 and SDK init time both equal those of the given
 * file. The given file itself is never deleted.
 */
package com.eldanex.wlcg_catchcrash.protocol.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.protocol.DelSameTombstoneFileProtocol;

import java.io.File;

import evdato.CrashFileUtils;

public class DelSameTombstoneFileImpl implements DelSameTombstoneFileProtocol {

    private static final String TAG = CrashTAGUtils.buildLogTAG("DelSameTombstoneFile");

    @Override
    public void calculate(Context context, String tombstonePath) {
        //如果传入为空或者不是.anr.wlcrash后缀的文件，直接返回，不进行对比处理
        if (tombstonePath == null || !tombstonePath.endsWith(".anr.evdato")) {
            Log.d(TAG, "not anr file,skip!!!");
            return;
        }
        //解析传入的anr文件
        CrashUploadEntity entity = CrashUtils.parseCrashAnrFile(context, tombstonePath);
        //如果对象为空，直接跳过，不进行比较逻辑
        if (entity == null) {
            Log.d(TAG, "CrashUploadEntity is null,skip!!!");
            return;
        }
        File tombstoneFile = new File(tombstonePath);
        Log.d(TAG, "start compare");
        //遍历寻找其它是否有相同的anr文件
        File[] anrFiles = CrashFileUtils.listCrashFiles(new String[]{".anr.evdato"});
        for (File anrFile : anrFiles) {
            // Files are compared by name, so the given file is skipped even when its path is
            // written differently from the listed absolute path.
            if (TextUtils.equals(anrFile.getName(), tombstoneFile.getName())) {
                continue;
            }
            CrashUploadEntity temp = CrashUtils.parseCrashAnrFile(context, anrFile.getAbsolutePath());
            // Both values must match. For example, two files with the same stack MD5 but init
            // times 1000 and 2000 are both kept, because they come from different SDK sessions.
            if (temp != null && TextUtils.equals(temp.getCrashStackMd5(), entity.getCrashStackMd5()) && temp.getCrashSdkInitTime() == entity.getCrashSdkInitTime()) {
                // The result of delete is only logged; a failed delete leaves the file in place
                // and does not stop the loop.
                Log.d(TAG, tombstoneFile.getName() + " found the same anr file[" + anrFile.getName() + "],do delete=" + anrFile.delete());
            }
        }
        Log.d(TAG, "end compare");
    }
}
