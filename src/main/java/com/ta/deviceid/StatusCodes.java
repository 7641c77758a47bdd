/*
 * Holds four deprecated integer status codes, numbered consecutively from 1000 to 1003.
 */
package com.ta.deviceid;

@Deprecated
public final class StatusCodes {
    public static final int STATUS_CODE_1000 = 1000;
    public static final int STATUS_CODE_1001 = 1001;
    public static final int STATUS_CODE_1002 = 1002;
    public static final int STATUS_CODE_1003 = 1003;
}
