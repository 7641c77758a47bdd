/*
 * Declares no members, so implementations carry no required methods.
 */
package app.crash.contract;

public interface CrashCallbackListener {
}
