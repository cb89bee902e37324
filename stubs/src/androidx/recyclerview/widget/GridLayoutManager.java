// Stand-in for androidx.recyclerview's GridLayoutManager: lays a RecyclerView's items out in rows
// of spanCount equal columns, scrolling vertically.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
