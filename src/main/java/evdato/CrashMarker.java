/*
 * Declares an empty final class with no fields or methods of its own.
 */
package evdato;

public final class CrashMarker {}
