/*
 * Loads the transaction history one page per request. loadTransactions fetches the current page,
 * appends its items and advances page, and loadFinished clears the loading flag and updates the
 * empty and error views. Scrolling asks for the next page only while no request is out. A swipe
 * resets page to 1, empties the list and increments refreshes, so any older answer is ignored.
 * Without a network no request is made and the error view shows.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.listener.EndlessScrollListener;
import com.lanbefen.raajje.model.TransactionItem;

import java.net.URLEncoder;
import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of the user's recharges and purchases, newest first: pages start at 1, are appended
 * as the list scrolls, and a swipe-to-refresh reloads from page 1.
 */
public class TransactionsFragment extends Fragment {
    /**
     * The next page to request. It advances only after a successful answer, so after a failure the
     * next scroll asks for the same page again.
     */
    public int page = 1;
    // Swipe-to-refresh reloads so far; an answer asked for before the last one is dropped.
    int refreshes = 0;
    /**
     * Set from sending a request until its answer or failure; the scroll listener skips loading
     * while it is set.
     */
    public Boolean loading = false;
    public ArrayList<TransactionItem> transactions = new ArrayList<>();
    public TransactionAdapter transactionsAdapter;
    SharedPreferences prefs;
    SwipeRefreshLayout refreshLayout;
    MaterialProgressBar progressBar;
    EndlessScrollListener scrollListener;

    public void loadTransactions() {
        // Returns before loading is set, so being offline never blocks later loads; the error view
        // shows and any swipe spinner stops.
        if (!UiUtils.isNetworkAvailable(getActivity())) {
            updateEmptyState(true);
            return;
        }
        String url = "https://api.example/api/history_recharges/" + page + "?hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", ""));
        // The progress bar shows only for the first load and scroll loads, so it never appears
        // beside the swipe spinner.
        if (!refreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // A swipe-to-refresh while a page is out starts again from page 1 and drops the old answer.
        final int refresh = refreshes;
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (refresh != refreshes) {
                    return;
                }
                // A malformed element is skipped, and the rest of the page still loads and page
                // still advances. For example, page 1 with ten items sets page to 2.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObj = response.getJSONObject(i);
                        TransactionItem item = new TransactionItem();
                        item.setAmount(jsonObj.getString("transaction_amount"));
                        item.setMessage(jsonObj.getString("transaction_message"));
                        item.setDetails(jsonObj.getString("transaction_message_details"));
                        item.setStatus(jsonObj.getString("transaction_state"));
                        transactionsAdapter.insertItem(transactions.size(), item);
                    } catch (JSONException e) {
                    }
                }
                page++;
                loadFinished();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (refresh != refreshes) {
                    return;
                }
                loadFinished();
            }
        });
        loading = true;
        AppController.getInstance().addToRequestQueue(request);
    }

    private void loadFinished() {
        loading = false;
        // Each finished load, successful or failed, passes 0 and false to the scroll listener's
        // resetState.
        scrollListener.resetState(0, false);
        progressBar.setVisibility(View.GONE);
        // Both success and failure pass false here, so a failed scroll load shows no error view;
        // the empty message shows only if the list is still empty.
        updateEmptyState(false);
    }

    public void updateEmptyState(Boolean error) {
        // An answer may come after the screen was recreated (a night mode change) and this page left it.
        if (getActivity() == null) {
            return;
        }
        LinearLayout viewMessage = (LinearLayout) getActivity().findViewById(R.id.noTransactions);
        LinearLayout viewMessageError = (LinearLayout) getActivity().findViewById(R.id.noTransactionsInternet);
        refreshLayout.setRefreshing(false);
        // When offline with items already listed, the error view shows over them; the empty
        // message needs both no error and no items.
        viewMessageError.setVisibility(error ? View.VISIBLE : View.GONE);
        viewMessage.setVisibility(!error && transactions.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_transactions);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // page and refreshes change before loadTransactions captures them, so the new
                // request asks for page 1 and the answer still out is dropped.
                page = 1;
                refreshes++;
                transactionsAdapter.clearData();
                loadTransactions();
            }
        });
        progressBar = (MaterialProgressBar) getActivity().findViewById(R.id.progress_transactions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView transactionsList = (RecyclerView) getActivity().findViewById(R.id.rv_transactions);
        transactionsList.setLayoutManager(layoutManager);
        transactionsAdapter = new TransactionAdapter(getActivity(), transactions);
        transactionsList.setAdapter(transactionsAdapter);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (!loading) {
                    loadTransactions();
                }
            }
        };
        transactionsList.setOnScrollListener(scrollListener);
        // The first page loads once the adapter and scroll listener are in place.
        loadTransactions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }
}
