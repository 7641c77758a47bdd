/*
 * Filename filter that accepts names beginning with "tombstone_" and ending with the given suffix;
 * accept never reads the held manager.
 */
package crash.anr;

import java.io.File;
import java.io.FilenameFilter;

public class TombstoneFilter implements FilenameFilter {
  public final TombstoneManager outer;

  public final String suffix;

  public TombstoneFilter(TombstoneManager outer, final String suffix) {
    this.outer = outer;
    this.suffix = suffix;
  }

  @Override public boolean accept(File dir, String name) {
    return name.startsWith("tombstone_") && name.endsWith(suffix);
  }
}
