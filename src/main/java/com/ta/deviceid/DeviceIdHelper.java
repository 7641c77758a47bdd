/*
 * Looks up a device id: with a context it first passes the context to a_2.h() and then asks b.Y()
 * for the id. Without a context it returns a fixed string.
 */
package com.ta.deviceid;

import android.content.Context;

import com.ta.a.a_2;
import com.ta.utdid2.device.d;

public final class DeviceIdHelper {
    private static void log(String message) {
        d.B(message);
    }

    private static String getDeviceId(Context context) {
        if (context == null) {
            // Placeholder id when no context is available
            return "ffffffffffffffffffffffff";
        } else {
            a_2.h().e(context);
            return com.ta.utdid2.device.b.Y().s(context);
        }
    }
}
