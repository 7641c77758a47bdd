/*
 * Marker type used as the lookup key in WLCGProtocolService.getService; UniqueIdCallback casts the
 * result to PaasInitializer.
 */
package app.crash.contract;

public interface CrashInitService {
}
