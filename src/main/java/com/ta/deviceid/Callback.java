/*
 * Declares one deprecated completion hook that takes no arguments.
 */
package com.ta.deviceid;

@Deprecated
public interface Callback {
    void onComplete();
}
