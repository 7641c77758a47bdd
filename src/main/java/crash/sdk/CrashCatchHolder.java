/*
 * Exposes the CrashCatchFactory singleton as a static field that is resolved when this class
 * initializes.
 */
package crash.sdk;

import com.eldanex.wlcg_catchcrash.CrashCatchFactory;

public abstract class CrashCatchHolder {
    public static final CrashCatchFactory factory = CrashCatchFactory.getInstance();
}
