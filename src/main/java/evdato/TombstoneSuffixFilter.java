/*
 * Accepts file names that start with "tombstone_" and end with the one suffix given at
 * construction.
 */
package evdato;

import java.io.File;
import java.io.FilenameFilter;

public final class TombstoneSuffixFilter implements FilenameFilter {

    public final String suffix;

    public TombstoneSuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("tombstone_") && name.endsWith(this.suffix);
    }
}
