// Stand-in for androidx.recyclerview's RecyclerView: shows every item of its Adapter, one view
// holder each, in a scrolling list laid out by its LayoutManager (vertical or horizontal list, or
// rows of a grid). It follows the adapter's notify* calls, tells its OnScrollListener how far it
// scrolled, says which item lies under a point, and lets OnItemTouchListeners see touches first.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's RecyclerView, which binds holders only for items near the screen and
 * recycles them, this one creates and binds a holder for every adapter item, keeps them all, and
 * stacks their views inside a ScrollView or HorizontalScrollView, a grid being rows of equally
 * weighted LinearLayouts. Adapter notifications act at once instead of on the next layout pass: a
 * change rebinds its holder immediately, and an insert or removal rebuilds the whole arrangement.
 */
public class RecyclerView extends FrameLayout {

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;
    public static final int NO_POSITION = -1;

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        /**
         * Rebinds the holder synchronously inside this call, where the library only schedules the
         * rebind; a position outside the held items is ignored.
         */
        public final void notifyItemChanged(int position) {
            for (RecyclerView view : views) {
                view.itemChanged(position);
            }
        }

        public final void notifyItemInserted(int position) {
            for (RecyclerView view : views) {
                view.itemsInserted(position, 1);
            }
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (RecyclerView view : views) {
                view.itemsRemoved(positionStart, itemCount);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract int orientation();

        int spanCount() {
            return 1;
        }

        public int getItemCount() {
            Adapter<?> adapter = recyclerView == null ? null : recyclerView.adapter;
            return adapter == null ? 0 : adapter.getItemCount();
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    @SuppressWarnings("rawtypes")
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private FrameLayout scroller;
    private LinearLayout content;
    private OnScrollListener scrollListener;
    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every item has its own view, so the size never depends on recycling: nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * A null layout manager throws here, while the library's RecyclerView accepts null and just
     * stops laying out.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        layout.recyclerView = this;
        removeAllViews();
        boolean vertical = layout.orientation() == VERTICAL;
        scroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
        scroller.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollListener != null) {
                    // onScrolled fires only when the inner scroller's position moves; the library
                    // also calls it with zero deltas after a layout changes the visible range.
                    scrollListener.onScrolled(RecyclerView.this, scrollX - oldScrollX, scrollY - oldScrollY);
                }
            }
        });
        content = new LinearLayout(getContext());
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        scroller.addView(content, vertical
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        arrange();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
            itemsRemoved(0, holders.size());
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.views.add(this);
            adapter.onAttachedToRecyclerView(this);
            itemsInserted(0, adapter.getItemCount());
        }
    }

    @Deprecated
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    /** The item view under the point (x, y) of this view, or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            View child = holders.get(i).itemView;
            float[] corner = offsetOf(child);
            if (child.getVisibility() == VISIBLE && x >= corner[0] && x < corner[0] + child.getWidth()
                    && y >= corner[1] && y < corner[1] + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** Scrolls the list (not this frame) and so tells the scroll listener. */
    @Override
    public void scrollBy(int x, int y) {
        if (scroller != null) {
            scroller.scrollBy(x, y);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return scroller != null && scroller.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return scroller != null && scroller.canScrollHorizontally(direction);
    }

    /**
     * Item touch listeners see each touch first; once one of them claims a gesture, the rest of it
     * goes to that listener and the list gets a cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeTouchListener = null;
        }
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
        } else {
            for (OnItemTouchListener listener : new ArrayList<>(itemTouchListeners)) {
                if (listener.onInterceptTouchEvent(this, e)) {
                    activeTouchListener = listener;
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    break;
                }
            }
        }
        if (activeTouchListener != null) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                activeTouchListener = null;
            }
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (OnItemTouchListener listener : itemTouchListeners) {
            listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /** Position of the last item at least partly inside the visible part of the list. */
    int lastVisiblePosition() {
        for (int i = holders.size() - 1; i >= 0; i--) {
            View child = holders.get(i).itemView;
            float[] corner = offsetOf(child);
            if (child.getWidth() > 0 && child.getHeight() > 0
                    && corner[0] < getWidth() && corner[0] + child.getWidth() > 0
                    && corner[1] < getHeight() && corner[1] + child.getHeight() > 0) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** Where the view's top left corner is, in this view's coordinates (scrolling included). */
    private float[] offsetOf(View child) {
        float x = 0;
        float y = 0;
        View view = child;
        while (view != this) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            x += view.getLeft() + view.getTranslationX() - ((View) parent).getScrollX();
            y += view.getTop() + view.getTranslationY() - ((View) parent).getScrollY();
            view = (View) parent;
        }
        return new float[]{x, y};
    }

    @SuppressWarnings("unchecked")
    private void itemsInserted(int start, int count) {
        for (int i = start; i < start + count; i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            holders.add(i, holder);
        }
        arrange();
    }

    @SuppressWarnings("unchecked")
    private void itemChanged(int position) {
        if (position >= 0 && position < holders.size()) {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    private void itemsRemoved(int start, int count) {
        for (int i = 0; i < count && start < holders.size(); i++) {
            holders.remove(start);
        }
        arrange();
    }

    /** Puts the item views into the list in order: straight in, or in rows of spanCount. */
    private void arrange() {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        int span = layoutManager.spanCount();
        LinearLayout row = null;
        for (int i = 0; i < holders.size(); i++) {
            View item = holders.get(i).itemView;
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            if (span <= 1) {
                content.addView(item);
                continue;
            }
            if (i % span == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(span);
                content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
