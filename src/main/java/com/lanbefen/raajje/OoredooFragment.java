/*
 * Loads a list of packages for the stored username from a web service into a RecyclerView, shows
 * an empty or no-network view when there is nothing to list, and reports the package the user
 * taps. The packages list is handed to PackageAdapter when it is built, and new items are inserted
 * at packages.size(), the end of that list. A tap clears every selection flag, marks the tapped
 * item, and broadcasts "package_details" with the package's code, name and amount inside the app.
 * onActivityCreated must run initViews before building the adapter, and build the adapter before
 * loadPackages, because each step uses what the one before it sets up.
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

public class OoredooFragment extends Fragment
{
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    public PackageAdapter adapter;
    public ArrayList<PackageItem> packages = new ArrayList<>();

    SwipeRefreshLayout refreshLayout;
    SharedPreferences preferences;

    // Marks every package as not selected
    public void clearSelection()
    {
        // Notifies each row one at a time; with ten packages that is ten change notifications
        // before the tapped row is marked.
        for (int position = 0;position < packages.size();position++)
        {
            packages.get(position).setSelected("0");
            adapter.notifyItemChanged(position);
        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh()
        {
            // loadPackages clears the adapter again as its first step, so this call has the same
            // result as that one.
            adapter.clearData();
            loadPackages();
        }
    };

    public void loadPackages()
    {
        // Clears old rows before both the offline path and the request, so a failed refresh never
        // leaves stale packages showing.
        adapter.clearData();

        // With no network, the no-internet view is shown and no request is sent; updateEmptyState
        // also stops the spinner.
        if(!UiUtils.isNetworkAvailable(getActivity()))
            updateEmptyState(true);
        else
        {
            String searchUrl = "https://service.example/api/ooredoo_packages/?" +
                    "username=" + URLEncoder.encode(preferences.getString("username", ""));
            JsonArrayRequest searchRequest = new JsonArrayRequest(searchUrl, new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(JSONArray response)
                {
                    refreshLayout.setRefreshing(false);
                    // Each element becomes one PackageItem; an element missing any of the five
                    // keys throws before insertion and is skipped without a message.
                    for (int position = 0; position < response.length();position++)
                    {
                        try {
                            JSONObject object = response.getJSONObject(position);
                            PackageItem item = new PackageItem();

                            item.setAmount(object.getString("pkg_amount"));
                            item.setDetails(object.getString("pkg_details"));
                            item.setName(object.getString("pkg_name"));
                            item.setCode(object.getString("pkg_code"));
                            item.setTag(object.getString("pkg_tag"));

                            // Inserting at packages.size() appends, keeping server order.
                            adapter.insertItem(packages.size(),item);
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                    // Runs after the loop, so the empty view appears only when no element parsed;
                    // for example one valid and one bad element gives one row and no empty view.
                    updateEmptyState(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refreshLayout.setRefreshing(false);
                    // A failed request is shown as the empty-list state, not the no-internet
                    // state, since packages was cleared at the start.
                    updateEmptyState(false);
                }
            });
            AppController.getInstance().addToRequestQueue(searchRequest);
        }
    }

    /**
     * Both status views are hidden first, so at most one is ever visible after this runs. Any
     * lookup failure, such as a detached activity, is caught and the views stay as they were.
     */
    public void updateEmptyState(Boolean isNetworkError)
    {
        try
        {
            LinearLayout noOoredooLayout = (LinearLayout) getActivity().findViewById(R.id.noOoredoo);
            LinearLayout noOoredooInternet = (LinearLayout) getActivity().findViewById(R.id.noOoredooInternet);
            noOoredooInternet.setVisibility(View.GONE);
            noOoredooLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            if(isNetworkError)
                noOoredooInternet.setVisibility(View.VISIBLE);
            else
            {
                if(packages.size() == 0)
                    noOoredooLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_ooredoo);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary, R.color.primary);

        recyclerView = getActivity().findViewById(R.id.rv_ooredoo);
        layoutManager = new LinearLayoutManager(getActivity());
        // The fixed-size setting lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        preferences = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);

        initViews();

        adapter = new PackageAdapter(getActivity(),packages);
        recyclerView.setAdapter(adapter);
        // Clicks come from a touch listener rather than the adapter's own views, so the position
        // is the row index in packages.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position)
            {
                try
                {
                    // Clearing first keeps exactly one package marked after each tap.
                    clearSelection();
                    packages.get(position).setSelected("1");
                    adapter.notifyItemChanged(position);

                    // Send the chosen package to the recharge screen
                    PackageItem item = packages.get(position);
                    Intent intent = new Intent();
                    intent.setAction("package_details");
                    intent.setPackage(getActivity().getPackageName());
                    // package_type true is sent with every tap from this list; the receiving
                    // screen reads it along with the three package fields.
                    intent.putExtra("package_type",true);
                    intent.putExtra("package_code",item.getCode());
                    intent.putExtra("package_name",item.getName());
                    intent.putExtra("package_amount",item.getAmount());
                    // Delivery is limited to this app by the package set on the intent; errors
                    // such as a stale position are caught and the tap is ignored.
                    getActivity().sendBroadcast(intent);
                }
                catch (Exception ex)
                {

                }
            }
        }));

        // The first load happens only after the adapter is attached, since loadPackages calls
        // adapter.clearData.
        loadPackages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_ooredoo, container, false);
        return rootView;
    }
}
