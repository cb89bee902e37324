// Stand-in for the OneSignal push SDK's entry class (called c3 by the app): M0 = init with a
// context, E1 = set the app id, g1 = ask for push permission, X() = the device state, whose a() is
// this install's push user id. Push itself is not provided: the id is a random one kept in this
// app's preferences so that it stays the same across launches.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class c3 {

    public static class OSDeviceState {
        private final String userId;

        OSDeviceState(String userId) {
            this.userId = userId;
        }

        public String a() {
            return userId;
        }
    }

    private static SharedPreferences prefs;

    public static void M0(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        if (prefs.getString("user_id", null) == null) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
    }

    /** No push service here to register the app id with. */
    public static void E1(String id) {
    }

    /** No push service here, so there is no permission to ask for. */
    public static void g1() {
    }

    /** Null until M0 has been called, like the SDK before it is set up. */
    public static OSDeviceState X() {
        if (prefs == null) {
            return null;
        }
        return new OSDeviceState(prefs.getString("user_id", null));
    }
}
