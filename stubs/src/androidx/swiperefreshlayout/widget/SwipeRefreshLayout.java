// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout: a frame around one scrolling view.
// Pulling down while that view is at its top calls the OnRefreshListener; setRefreshing shows or
// hides a spinner above the content, tinted with the first colour of setColorSchemeResources.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The spinner appears only once a refresh starts and stays fixed at the top, whereas the library's
 * indicator is dragged down with the finger during the pull; the 64dp trigger distance here cannot
 * be changed, while the library's is settable.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar spinner;
    private int spinnerColor;
    private float downY;
    private boolean pulling;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && spinner == null) {
            spinner = new ProgressBar(getContext());
            spinner.setIndeterminate(true);
            if (spinnerColor != 0) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(spinnerColor));
            }
            int size = (int) (40 * getResources().getDisplayMetrics().density);
            addView(spinner, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (spinner != null) {
            spinner.bringToFront();
            spinner.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            spinnerColor = getContext().getColor(colorResIds[0]);
            if (spinner != null) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(spinnerColor));
            }
        }
    }

    /** Takes over a downward drag that starts while the content cannot scroll further up. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            pulling = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && !contentCanScrollUp()
                && e.getY() - downY > 16 * getResources().getDisplayMetrics().density) {
            pulling = true;
        }
        return pulling;
    }

    /** A pull of 64dp or more, released, starts a refresh. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            return !refreshing && !contentCanScrollUp();
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
                && e.getY() - downY >= 64 * getResources().getDisplayMetrics().density) {
            pulling = false;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        return true;
    }

    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
