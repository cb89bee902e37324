// Stand-in for PinLockView's IndicatorDots: a row of one dot a PIN digit, filled for each digit
// entered so far. The PinLockView it is attached to (attachIndicatorDots) keeps it up to date.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    private static final int DOT_COLOR = 0xFF1565C0;

    public IndicatorDots(Context context) {
        super(context);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows length dots, the first filled of them filled. */
    void show(int length, int filled) {
        float density = getResources().getDisplayMetrics().density;
        while (getChildCount() < length) {
            LayoutParams params = new LayoutParams((int) (14 * density), (int) (14 * density));
            params.setMargins((int) (6 * density), 0, (int) (6 * density), 0);
            addView(new View(getContext()), params);
        }
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke((int) (2 * density), DOT_COLOR);
            dot.setColor(i < filled ? DOT_COLOR : Color.TRANSPARENT);
            getChildAt(i).setBackground(dot);
        }
    }
}
