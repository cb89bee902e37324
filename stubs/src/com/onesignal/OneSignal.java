// Stand-in for the OneSignal push SDK's entry class. No push service is provided, so there is
// nothing to set up and the device has no push user id.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static class OSDeviceState {
        /** No push id: the device is registered with no push service. */
        public String getUserId() {
            return null;
        }
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String id) {
    }

    public static void promptForPushNotifications() {
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState();
    }
}
