package evdato;

/**
 * Told of each new tombstone: its path, or, when the file could not be written, null and the
 * text that was to go in it.
 */
public interface CrashCallback {

    /**
     * As writeTombstone calls it, exactly one of logPath and emergency is non-null.
     */
    void onCrash(String logPath, String emergency);
}
