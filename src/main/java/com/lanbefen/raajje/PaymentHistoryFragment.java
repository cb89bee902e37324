/*
 * Shows the user's payment history as a list loaded page by page from the server, with
 * swipe-to-refresh and more rows loaded on scroll. loadPayments asks for the page held in page,
 * appends each parsed PaymentItem and advances page only on success. The endless scroll listener
 * calls it again while loading is false, and the refresh listener resets page to 1, clears the
 * adapter and calls it. page, loading and refreshes are shared by these callbacks, and
 * updateEmptyState chooses between the no-internet and the no-payments views.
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
import com.lanbefen.raajje.util.RecyclerItemClickListener;
import com.lanbefen.raajje.model.PaymentItem;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryFragment extends Fragment {
    /**
     * Next page to request, starting at 1; it goes up only after a successful answer.
     */
    public int page = 1;
    // Swipe-to-refresh reloads so far; an answer asked for before the last one is dropped.
    int refreshes = 0;
    /**
     * True from enqueue until the current request answers; onLoadMore skips loading while it is
     * set.
     */
    public Boolean loading = false;
    public ArrayList <PaymentItem> payments = new ArrayList<>();
    private RecyclerView paymentsList;
    public PaymentAdapter paymentsAdapter;
    LinearLayoutManager layoutManager;
    SharedPreferences prefs;
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // page and refreshes change before clearData and loadPayments, so the new request asks
            // for page 1 and any earlier answer is ignored.
            page = 1;
            refreshes++;
            paymentsAdapter.clearData();
            loadPayments();
        }
    };
    SwipeRefreshLayout refreshLayout;
    MaterialProgressBar progressBar;
    EndlessScrollListener scrollListener;

    public void loadPayments() {
        // Offline, no request is made and the no-internet view is shown; page and loading stay
        // unchanged.
        if (!UiUtils.isNetworkAvailable(getActivity())) {
            updateEmptyState(true);
        } else {
            // The page number goes in the path and the stored hash and username go as query
            // values.
            String url = "https://api.example/api/history_payments/" + page + "?hash=" + prefs.getString("hash","") + "&username=" + prefs.getString("username","");
            // While the swipe spinner is already showing, the progress bar stays hidden so only
            // one indicator is visible.
            if (!refreshLayout.isRefreshing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // A swipe-to-refresh while a page is out starts again from page 1; the old answer is
            // then dropped, as it no longer follows the rows shown.
            final int refresh = refreshes;
            JsonArrayRequest updateCall = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (refresh != refreshes) {
                        return;
                    }
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = response.getJSONObject(i);
                            PaymentItem paymentItem = new PaymentItem();
                            paymentItem.setPaymentAmount(jsonObj.getString("payment_amount"));
                            paymentItem.setPaymentMessage(jsonObj.getString("payment_message"));
                            paymentItem.setPaymentMessageDetails(jsonObj.getString("payment_message_details"));
                            paymentItem.setPaymentReferenceFull(jsonObj.getString("payment_reference_full"));
                            paymentItem.setPaymentState(jsonObj.getString("payment_state"));
                            paymentItem.setPaymentDate(jsonObj.getString("payment_date"));
                            paymentItem.setPaymentTime(jsonObj.getString("payment_time"));
                            paymentItem.setPaymentFrom(jsonObj.getString("payment_from"));
                            // Each parsed item is inserted at position payments.size(); a row
                            // missing any key is skipped by the catch.
                            paymentsAdapter.insertItem(payments.size(), paymentItem);
                        } catch (JSONException e) {

                        }
                    }
                    // Only on success: the error listener leaves page as it is, so the next scroll
                    // asks for the same page again.
                    page++;
                    scrollListener.resetState(0, false);
                    progressBar.setVisibility(View.GONE);
                    updateEmptyState(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (refresh != refreshes) {
                        return;
                    }
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    scrollListener.resetState(0, false);
                    progressBar.setVisibility(View.GONE);
                    updateEmptyState(false);
                }
            });
            // Set before enqueueing so a scroll while this page is out does not start another
            // request.
            loading = true;
            AppController.getInstance().addToRequestQueue(updateCall);
        }
    }

    /**
     * Hides both message views first, then shows the no-internet view when error is true, or the
     * no-payments view only when no rows are loaded.
     */
    public void updateEmptyState(Boolean error) {
        try {
            LinearLayout viewMessage = (LinearLayout) getActivity().findViewById(R.id.noPayments);
            LinearLayout viewMessageError = (LinearLayout) getActivity().findViewById(R.id.noPaymentsInternet);
            viewMessageError.setVisibility(View.GONE);
            viewMessage.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            if (error) {
                viewMessageError.setVisibility(View.VISIBLE);
            } else {
                if(payments.size() == 0) {
                    viewMessage.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_payments);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary, R.color.primary);
        progressBar = (MaterialProgressBar) getActivity().findViewById(R.id.progress_payments);
        layoutManager = new LinearLayoutManager(getActivity());
        paymentsList = (RecyclerView) getActivity().findViewById(R.id.rv_payments);
        // Items are inserted one at a time into the adapter rather than replacing the list.
        paymentsList.setHasFixedSize(true);
        paymentsList.setLayoutManager(layoutManager);
        paymentsAdapter = new PaymentAdapter(getActivity(), payments);
        paymentsList.setAdapter(paymentsAdapter);
        paymentsList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position is used directly as the index into payments.
                PaymentItem paymentItem = payments.get(position);
                ((ActivityMain)getActivity()).showPaymentDetails(paymentItem);
            }
        }));
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if(!loading) {
                    loadPayments();
                }
            }
        };
        paymentsList.setOnScrollListener(scrollListener);
        // First load, for page 1.
        loadPayments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payments, container, false);
    }

}
