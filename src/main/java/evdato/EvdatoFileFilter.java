/*
 * Filters file names by a kind code. Kinds 0 to 5 expect a WatchdogMonitor as arg and accept names
 * starting with "placeholder_" that carry the dirty or clean suffix. Any other kind treats arg as
 * a String array of suffixes and accepts "tombstone_" names ending in any of them.
 */
package evdato;

import java.io.File;
import java.io.FilenameFilter;

public final class EvdatoFileFilter implements FilenameFilter {

    public final Object arg;

    public final int kind;

    public EvdatoFileFilter(Object arg,int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public boolean accept(File dir, String name) {

        switch (kind){

            case 0:
                // The cast and the unused getClass() call throw if arg is not a WatchdogMonitor or
                // is null, even though the monitor plays no part in the result.
                WatchdogMonitor monitor0 = (WatchdogMonitor)arg;
                monitor0.getClass();
                // Kinds 0 and 4 accept ".dirty.evdato"; kinds 1, 2, 3 and 5 accept
                // ".clean.evdato".
                return name.startsWith("placeholder_") && name.endsWith(".dirty.evdato");

            case 1:
                WatchdogMonitor monitor = (WatchdogMonitor)arg;
                monitor.getClass();
                return name.startsWith("placeholder_") && name.endsWith(".clean.evdato");

            case 2:
                WatchdogMonitor monitor2 = (WatchdogMonitor)arg;
                monitor2.getClass();
                return name.startsWith("placeholder_") && name.endsWith(".clean.evdato");

            case 3:
                WatchdogMonitor monitor3 = (WatchdogMonitor)arg;
                monitor3.getClass();
                return name.startsWith("placeholder_") && name.endsWith(".clean.evdato");

            case 4:
                WatchdogMonitor monitor4 = (WatchdogMonitor)arg;
                monitor4.getClass();
                return name.startsWith("placeholder_") && name.endsWith(".dirty.evdato");

            case 5:
                WatchdogMonitor monitor5 = (WatchdogMonitor)arg;
                monitor5.getClass();

                return name.startsWith("placeholder_") && name.endsWith(".clean.evdato");

            default:
                // For example, with arg {".anr.evdato"}, "tombstone_1.anr.evdato" passes and
                // "tombstone_1.txt" fails. An empty array rejects every name, and a non-array arg
                // throws ClassCastException.
                if (name.startsWith("tombstone_")){
                    String[] suffixArray = (String[])arg;
                    for(String suffix : suffixArray){
                        if (name.endsWith(suffix)){
                            return true;
                        }
                    }
                }
                return false;
        }
    }
}
