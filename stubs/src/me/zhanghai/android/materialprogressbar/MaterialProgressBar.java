// Stand-in for MaterialProgressBar: the framework's ProgressBar, shown and hidden by the app.
package me.zhanghai.android.materialprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context) {
        super(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
