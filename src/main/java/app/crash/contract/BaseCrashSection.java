/*
 * Abstract base for one named section of a crash report: subclasses supply a key, a name and the
 * logic that fills a map from a CrashUploadEntity.
 */
package app.crash.contract;

import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.util.HashMap;

public abstract class BaseCrashSection {

    public final String logTag;

    public BaseCrashSection() {
        // getClass() gives the runtime subclass, so a subclass named FooSection gets its tag from
        // buildLogTAG("FooSection"), not from this base class.
        this.logTag = CrashTAGUtils.buildLogTAG(getClass().getSimpleName());
    }

    public abstract String getSectionKey();

    public abstract String getSectionName();

    public abstract void fillSection(HashMap<String, Object> hashMap, CrashUploadEntity crashUploadEntity);
}
