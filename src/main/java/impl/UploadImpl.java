/*
 * Declares only a log tag and a raw-typed linked-list upload queue for crash and ANR reports, with
 * no methods.
 */
package impl;

import com.obrevo.utils.WLCGTAGUtils;

import java.util.LinkedList;

import crashprotocol.UploadCrashProtocol;

/**
 * 上传crash/anr工具类
 **/
public final class UploadImpl implements UploadCrashProtocol {

    public static final String LOG_TAG = WLCGTAGUtils.INSTANCE.buildLogTAG("UploadImpl");

    public final LinkedList uploadQueue = new LinkedList<>();

}
