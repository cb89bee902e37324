// Stand-in for androidx.cardview's CardView: a frame layout drawn as a card with rounded corners
// in the colour given to setCardBackgroundColor.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardBackgroundColor(int color) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(color);
        card.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(card);
    }
}
