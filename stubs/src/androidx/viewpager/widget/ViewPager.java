// Stand-in for androidx.viewpager's ViewPager: shows one page of a fragment pager adapter at a time.
// Every page's fragment is created through the FragmentManager when the adapter is set, so all
// fragments' views are in the activity; the current page is VISIBLE, the others GONE. Listeners
// hear of each page change.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.b0;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private b0 adapter;
    private final List<Object> pages = new ArrayList<>();
    private final List<View> pageViews = new ArrayList<>();
    private int currentItem;
    private OnPageChangeListener pageChangeListener;
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(b0 adapter) {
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

    public b0 getAdapter() {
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
