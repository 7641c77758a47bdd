/*
 * Marker type used as the lookup key in WLCGProtocolService.getService; its presence turns on ANR
 * duplicate removal.
 */
package app.crash.contract;

public interface CrashReportService {
}
