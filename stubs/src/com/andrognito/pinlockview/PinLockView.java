// Stand-in for andrognito's PinLockView: a keypad (1-9, 0 and a delete key) for a 4-digit PIN.
// Each change goes to the listener: onPinChange(length, pin) while typing, onComplete(pin) when
// 4 digits are in, onEmpty() when deleting empties it.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The PIN length is fixed at four and the keypad is plain Buttons in rows of three, with DEL as a
 * text key, whereas the library's PinLockView is itself a RecyclerView whose PIN length can be
 * set.
 */
public class PinLockView extends LinearLayout {

    private static final int PIN_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "DEL"};

    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context) {
        super(context);
        buildKeypad();
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildKeypad();
    }

    private void buildKeypad() {
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            final String key = KEYS[i];
            Button button = new Button(getContext());
            button.setText(key);
            button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key.equals("DEL")) {
                        deleteDigit();
                    } else {
                        addDigit(key);
                    }
                }
            });
            row.addView(button);
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        dots = indicatorDots;
        dots.show(PIN_LENGTH, pin.length());
    }

    public void resetPinLockView() {
        pin = "";
        if (dots != null) {
            dots.show(PIN_LENGTH, 0);
        }
    }

    private void addDigit(String digit) {
        if (pin.length() >= PIN_LENGTH) {
            return;
        }
        pin = pin + digit;
        if (dots != null) {
            dots.show(PIN_LENGTH, pin.length());
        }
        if (listener == null) {
            return;
        }
        if (pin.length() == PIN_LENGTH) {
            listener.onComplete(pin);
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }

    private void deleteDigit() {
        if (pin.isEmpty()) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        if (dots != null) {
            dots.show(PIN_LENGTH, pin.length());
        }
        if (listener == null) {
            return;
        }
        if (pin.isEmpty()) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }
}
