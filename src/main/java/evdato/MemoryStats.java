/*
 * Reads summary memory statistics from an Android Debug.MemoryInfo snapshot, with one static
 * getter per statistic that passes a fixed key to getMemoryStat and returns its string result
 * unchanged. The values reflect whatever the MemoryInfo was last filled with.
 */
package evdato;

import android.os.Debug;

/**
 * Declared abstract and given only static members, so it works as a holder of helpers rather than
 * something to instantiate.
 */
public abstract class MemoryStats {

    public static String getPrivateOther(Debug.MemoryInfo memInfo) {
        // Each key must match the platform's stat name exactly. The value comes back as text, so
        // callers must parse it before doing arithmetic.
        return memInfo.getMemoryStat("summary.private-other");
    }

    public static String getSystem(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.system");
    }

    public static String getTotalPss(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.total-pss");
    }

    public static String getTotalSwap(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.total-swap");
    }

    public static String getStack(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.stack");
    }

    public static String getNativeHeap(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.native-heap");
    }

    public static String getGraphics(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.graphics");
    }

    public static String getCode(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.code");
    }

    public static String getJavaHeap(Debug.MemoryInfo memInfo) {
        return memInfo.getMemoryStat("summary.java-heap");
    }


}
