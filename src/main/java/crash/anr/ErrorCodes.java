/*
 * Status codes: zero means success, and each negative value names a failure kind.
 */
package crash.anr;

public final class ErrorCodes {
  public static final int OK = 0;
  public static final int ERROR_FAILED = -1;
  public static final int ERROR_BUSY = -2;
  public static final int ERROR_IO = -3;
}
