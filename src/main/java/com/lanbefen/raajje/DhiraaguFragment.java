/*
 * Fetches a list of packages for the stored username from a web service, shows them in a
 * swipe-to-refresh list, and broadcasts the details of the package the user taps.
 * onActivityCreated reads the "RECHARGE" preferences, looks up the views, builds the adapter over
 * the shared packages list, attaches the tap handler and starts the first load. Each load clears
 * the list, queues a request through the AppController queue, and fills the list from the response
 * callback. updateEmptyViews then shows the offline layout, the empty layout or neither, based on
 * the network flag and the list size.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.content.Intent;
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
import com.lanbefen.raajje.model.PackageItem;
import com.lanbefen.raajje.util.RecyclerItemClickListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DhiraaguFragment extends Fragment {

    /**
     * Backing list handed to the adapter. The insert position and the empty check both read its
     * size, so they rely on the adapter adding items to this same list.
     */
    public ArrayList<PackageItem> packages = new ArrayList<>();
    private RecyclerView recyclerView;
    public PackageAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;
    SharedPreferences prefs;

    /**
     * Code of the last tapped package, set in the tap handler.
     */
    String selectedCode;

    /**
     * Pull-to-refresh handler: empties the list and runs a fresh load, whose callbacks stop the
     * spinner.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            adapter.clearData();
            loadPackages();
        }
    };

    public void loadPackages() {
        adapter.clearData();

        // Offline, no request is sent; updateEmptyViews(true) shows the offline layout and stops
        // the spinner.
        if(!UiUtils.isNetworkAvailable(getActivity())){
            updateEmptyViews(true);
        } else {
            // The username comes from preferences with an empty default, so a request made before
            // one is stored carries an empty username.
            String url = "https://service.example/api/dhiraagu_packages/?username="+URLEncoder.encode(prefs.getString("username", ""));
            JsonArrayRequest request = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            swipeRefresh.setRefreshing(false);

                            // Each element is parsed on its own, and a missing key throws
                            // JSONException, which skips only that element. For a three-element
                            // array whose second element lacks pkg_tag, two packages are shown.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);

                                    PackageItem packageItem = new PackageItem();
                                    packageItem.setAmount(jsonObject.getString("pkg_amount"));
                                    packageItem.setDetails(jsonObject.getString("pkg_details"));
                                    packageItem.setName(jsonObject.getString("pkg_name"));
                                    packageItem.setCode(jsonObject.getString("pkg_code"));
                                    packageItem.setTag(jsonObject.getString("pkg_tag"));

                                    adapter.insertItem(packages.size(), packageItem);

                                } catch (JSONException e) {
                                }
                            }

                            // With false, the empty layout appears only if no element was added.
                            updateEmptyViews(false);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            swipeRefresh.setRefreshing(false);
                            // A failed request shows the empty layout, not the offline one, when
                            // the list is empty.
                            updateEmptyViews(false);
                        }
                    });

            // The request runs asynchronously, and the listeners above are called later, after
            // this method has returned.
            AppController.getInstance().addToRequestQueue(request);
        }
    }

    // Shows the offline view on a network error, or the empty view when no packages were loaded
    public void updateEmptyViews(Boolean networkError) {
        // Both layouts are hidden first so at most one is visible. If the fragment has been
        // detached, getActivity() returns null and the exception is swallowed, so a late callback
        // leaves the screen unchanged.
        try {
            LinearLayout noDhiraaguLayout = (LinearLayout) getActivity().findViewById(R.id.noDhiraagu);
            LinearLayout noDhiraaguInternet = (LinearLayout) getActivity().findViewById(R.id.noDhiraaguInternet);

            noDhiraaguInternet.setVisibility(View.GONE);
            noDhiraaguLayout.setVisibility(View.GONE);

            swipeRefresh.setRefreshing(false);

            if (networkError) {
                noDhiraaguInternet.setVisibility(View.VISIBLE);
            } else {
                if (packages.size() == 0) {
                    noDhiraaguLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets every package to unselected ("0") and redraws each row, with one change notification
     * per item.
     */
    public void clearSelection() {
        for (int i = 0; i < packages.size(); i++) {
            PackageItem packageItem = packages.get(i);
            packageItem.setSelected("0");
            adapter.notifyItemChanged(i);
        }
    }

    /**
     * Views are found through the activity, not the fragment's own view, so this needs the
     * fragment layout already attached. It must run before the adapter is assigned, because it
     * creates recyclerView.
     */
    public void setupViews() {
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_dhiraagu);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary, R.color.primary);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_dhiraagu);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefs must be read before loadPackages, which builds its URL from the stored username.
        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);

        setupViews();

        // The adapter must exist before loadPackages, which clears and fills it.
        adapter = new PackageAdapter(getActivity(), packages);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // An out-of-range position or a missing activity ends the handler silently
                        // through the catch below.
                        try {
                            // Clearing first and then marking the tapped row "1" leaves exactly
                            // one package selected.
                            clearSelection();
                            PackageItem packageItem = packages.get(position);
                            packageItem.setSelected("1");
                            adapter.notifyItemChanged(position);

                            PackageItem item = packages.get(position);
                            selectedCode = item.getCode();

                            // The details go out as a broadcast with action "package_details":
                            // package_type false plus the code, name and amount of the tapped
                            // item.
                            Intent packageDetails = new Intent();
                            packageDetails.setAction("package_details");
                            packageDetails.putExtra("package_type", false);
                            packageDetails.putExtra("package_code", item.getCode());
                            packageDetails.putExtra("package_name", item.getName());
                            packageDetails.putExtra("package_amount", item.getAmount());

                            getActivity().sendBroadcast(packageDetails);
                        } catch (Exception e) {
                        }
                    }
                })
        );

        loadPackages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container adds the view itself.
        return inflater.inflate(R.layout.fragment_dhiraagu, container, false);
    }
}
