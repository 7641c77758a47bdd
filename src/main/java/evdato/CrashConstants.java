/*
 * Declares no members and holds no values.
 */
package evdato;

public final class CrashConstants
{
}
