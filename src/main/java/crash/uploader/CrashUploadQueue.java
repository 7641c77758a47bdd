/*
 * Implements CrashCallbackListener with no methods of its own. It holds a raw LinkedList that
 * starts empty, and an instance initializer logs the class loaders of LinkedList and
 * AbstractCollection each time an instance is built.
 */
package crash.uploader;

import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.log.WLLog;

import java.util.AbstractCollection;
import java.util.LinkedList;

import app.crash.contract.CrashCallbackListener;

public final class CrashUploadQueue implements CrashCallbackListener {
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("UploadImpl");
    
    public final LinkedList pendingCrashes = new LinkedList<>();

    {
        WLLog.d("WL", LinkedList.class.getClassLoader() + "--getClassLoader--" + AbstractCollection.class.getClassLoader());
    }

}
