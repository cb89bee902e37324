// Stand-in for the OneSignal push SDK's entry class (called c3 by the app): M0 = init with a
// context, E1 = set the app id, g1 = ask for push permission, X() = the device state, whose a() is
// this install's push user id. No push service is provided, so there is nothing to set up and the
// device has no push id.
package com.onesignal;

import android.content.Context;

public class c3 {

    public static class OSDeviceState {
        /** No push id: the device is registered with no push service. */
        public String a() {
            return null;
        }
    }

    public static void M0(Context context) {
    }

    public static void E1(String id) {
    }

    public static void g1() {
    }

    public static OSDeviceState X() {
        return new OSDeviceState();
    }
}
