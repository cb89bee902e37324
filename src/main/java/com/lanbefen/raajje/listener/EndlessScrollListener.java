package com.lanbefen.raajje.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolled down comes within a few items of its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // How many items before the end the next page is asked for
    private static final int VISIBLE_THRESHOLD = 3;
    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private boolean loading = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (loading || dy <= 0) {
            return;
        }
        if (layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= layoutManager.getItemCount()) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public void resetState(int page, boolean loading) {
        this.currentPage = page;
        this.loading = loading;
    }

    public abstract void onLoadMore(int page);
}
