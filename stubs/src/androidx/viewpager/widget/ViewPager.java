// Stand-in for androidx.viewpager's ViewPager: shows one page of a fragment pager adapter at a time.
// Every page's fragment is created through the FragmentManager when the adapter is set, so all
// fragments' views are in the activity; the current page is VISIBLE, the others GONE. Listeners
// hear of each page change. A sideways drag or fling turns one page, as a finger does.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private FragmentPagerAdapter adapter;
    private final List<Object> pages = new ArrayList<>();
    private final List<View> pageViews = new ArrayList<>();
    private int currentItem;
    private OnPageChangeListener pageChangeListener;
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private float downX, downY;
    private boolean dragging, unableToDrag;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        removeAllViews();
        pages.clear();
        pageViews.clear();
        this.adapter = adapter;
        currentItem = 0;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            int before = getChildCount();
            pages.add(adapter.instantiateItem(this, i));
            pageViews.add(getChildCount() > before ? getChildAt(before) : null);
        }
        showCurrent();
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        showCurrent();
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(item);
        }
        for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
            listener.onPageSelected(item);
        }
    }

    /** All pages are kept anyway, so the limit changes nothing. */
    public void setOffscreenPageLimit(int limit) {
    }

    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    /**
     * Takes over a drag that goes sideways past the touch slop, more than twice as far as up or down,
     * unless a view under the finger (a pager inside a page) can still scroll that way itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = unableToDrag = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && !unableToDrag
                && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)) {
            unableToDrag = canScroll(this, (int) dx, ev.getX(), ev.getY());
            dragging = !unableToDrag;
        }
        return dragging;
    }

    /** A drag taken over turns to the next page (finger moved left) or the previous one when lifted. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            setCurrentItem(currentItem + (ev.getX() < downX ? 1 : -1));
        }
        return adapter != null && adapter.getCount() > 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return adapter != null && (direction < 0 ? currentItem > 0 : currentItem < adapter.getCount() - 1);
    }

    private static boolean canScroll(View view, int dx, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x + view.getScrollX() - child.getLeft();
                float cy = y + view.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth()
                        && cy < child.getHeight() && (child.canScrollHorizontally(-dx) || canScroll(child, dx, cx, cy))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showCurrent() {
        for (int i = 0; i < pageViews.size(); i++) {
            if (pageViews.get(i) != null) {
                pageViews.get(i).setVisibility(i == currentItem ? VISIBLE : GONE);
            }
        }
        if (currentItem < pages.size()) {
            adapter.setPrimaryItem(this, currentItem, pages.get(currentItem));
        }
    }
}
