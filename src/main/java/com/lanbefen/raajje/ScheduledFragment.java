/*
 * Shows the account's scheduled tasks in a list backed by the public schedules list, loading them
 * when the page is created and again on each swipe down. loadSchedules empties the adapter before
 * asking the server, then appends each answered item in order, so a refresh replaces the whole
 * list. The swipe spinner stops on both an answer and a failure.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.model.ScheduleItem;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduled Tasks page: the account's scheduled recharges and packages; swiping down reloads.
 */
public class ScheduledFragment extends Fragment {

    /**
     * The adapter is given this same list, and loadSchedules inserts at schedules.size(), which is
     * its current end.
     */
    public ArrayList<ScheduleItem> schedules = new ArrayList<>();
    ScheduleAdapter scheduleAdapter;
    SwipeRefreshLayout refreshLayout;
    SharedPreferences prefs;

    public void loadSchedules() {
        // The list is cleared before the request, so a failed request leaves it empty rather than
        // showing old rows.
        scheduleAdapter.clearData();
        String url = "https://api.example/api/scheduled/?hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", ""));
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Stops the swipe spinner; on the first load no swipe started it and the call
                // changes nothing.
                refreshLayout.setRefreshing(false);
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // An element missing message, details or repeat is skipped silently, and
                        // the rest still load.
                        JSONObject jsonObj = response.getJSONObject(i);
                        ScheduleItem item = new ScheduleItem();
                        item.setMessage(jsonObj.getString("message"));
                        item.setDetails(jsonObj.getString("details"));
                        item.setRepeat(jsonObj.getString("repeat"));
                        // Inserting at the current size keeps the server's order; for example,
                        // three objects become rows 0, 1 and 2.
                        scheduleAdapter.insertItem(schedules.size(), item);
                    } catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner stops; no message is shown.
                refreshLayout.setRefreshing(false);
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_scheduled);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedules();
            }
        });
        RecyclerView scheduleList = (RecyclerView) getActivity().findViewById(R.id.rv_scheduled);
        scheduleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        scheduleAdapter = new ScheduleAdapter(getActivity(), schedules);
        scheduleList.setAdapter(scheduleAdapter);
        // The first load comes after the adapter exists, because loadSchedules clears it first.
        loadSchedules();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scheduled, container, false);
    }
}
