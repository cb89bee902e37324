// Stand-in for the Intercom support-chat SDK: initialize, then client() for the calls the app
// makes (launcher and in-app message visibility, hide, logout, push handling). No chat service is
// provided, so nothing is ever shown and these calls have nothing to change.
package io.intercom.android.sdk;

import android.app.Application;

public class Intercom {

    public enum Visibility {
        GONE
    }

    private static final Intercom CLIENT = new Intercom();

    private Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void setLauncherVisibility(Visibility visibility) {
    }

    public void setInAppMessageVisibility(Visibility visibility) {
    }

    public void hideIntercom() {
    }

    public void logout() {
    }

    public void handlePushMessage() {
    }
}
