// Stand-in for PinLockView's PinLockListener (called d by the app): a = the PIN changed
// (length, digits so far), b = the PIN is complete, c = the PIN was emptied.
package com.andrognito.pinlockview;

public interface d {
    void a(int pinLength, String intermediatePin);

    void b(String pin);

    void c();
}
