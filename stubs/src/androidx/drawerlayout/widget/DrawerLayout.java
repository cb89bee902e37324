// Stand-in for androidx.drawerlayout's DrawerLayout: the app only finds it in its layouts and
// opens no drawer, so it is a plain frame layout.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
