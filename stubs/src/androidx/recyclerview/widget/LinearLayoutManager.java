// Stand-in for androidx.recyclerview's LinearLayoutManager: lays a RecyclerView's items out in one
// vertical or horizontal line and tells which positions are visible.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** The app never lays a list out backwards, so reverseLayout is not kept. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    int orientation() {
        return orientation;
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.lastVisiblePosition();
    }
}
