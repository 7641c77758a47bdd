/*
 * Filters a directory listing by file name, with the pattern chosen by the kind fixed at
 * construction.
 */
package evdato;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Kinds 0 and 4 match "placeholder_*.dirty.evdato", and kinds 1, 2, 3 and 5 match
 * "placeholder_*.clean.evdato". Any other kind matches "tombstone_" names ending with a suffix
 * from owner.
 */
public final class CrashFileFilter implements FilenameFilter {
    /**
     * Read only in the default branch, where it must be a String[] or the cast throws
     * ClassCastException; for the other kinds it is never read and may be null.
     */
    public final Object owner;
    public final int kind;

    public CrashFileFilter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Starting at false means any name not matched by its kind's pattern is rejected.
        boolean find = false;
        String[] suffix;
        switch (kind){
            case 0: find = name.startsWith("placeholder_")
                    && name.endsWith(".dirty.evdato"); break;
            case 2:find = name.startsWith("placeholder_")
                    && name.endsWith(".clean.evdato"); break;
            case 3:find = name.startsWith("placeholder_")
                    && name.endsWith(".clean.evdato"); break;
            case 4:find = name.startsWith("placeholder_")
                    && name.endsWith(".dirty.evdato"); break;
            case 5:find = name.startsWith("placeholder_")
                    && name.endsWith(".clean.evdato"); break;
            case 1:find = name.startsWith("placeholder_")
                    && name.endsWith(".clean.evdato"); break;
            // For example, a kind of 7 with owner {".java", ".native"} accepts
            // "tombstone_1.native" and rejects "tombstone_1.txt"; the loop stops at the first
            // matching suffix.
            default:if (name.startsWith("tombstone_")) {
                suffix = (String[]) owner;
                for (String tombstone : suffix) {
                    if (name.endsWith(tombstone)) {
                        find = true;
                        break;
                    }
                }
            }
        }
        return find;
    }

}
