/*
 * Shows gift categories in a horizontal list and the gifts of the chosen category in a vertical
 * one, sells a gift after a confirm dialog, and offers a notify request when a category has no
 * gifts. onActivityCreated wires views and adapters, then loads the categories and a status
 * message. The first category to arrive is selected, which sets categoryCode, builds giftUrl and
 * loads the gifts. Pull-to-refresh reloads only the gifts from the current giftUrl. Several
 * handlers cast the host to ActivityGift, so the fragment expects to live in that activity.
 */
package com.lanbefen.raajje;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.model.GiftCategory2;
import com.lanbefen.raajje.model.PackageItem;
import com.lanbefen.raajje.util.RecyclerItemClickListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftFragment extends Fragment {

    /**
     * Reset to 1 on refresh and incremented after each successful gift load.
     */
    public int page = 1;
    /**
     * gifts and categories are the lists the two adapters were built with; insert positions and
     * the empty check read their sizes.
     */
    public ArrayList<PackageItem> gifts = new ArrayList<>();
    public ArrayList<GiftCategory2> categories = new ArrayList<>();
    private RecyclerView giftRecycler, categoryRecycler;
    public PackageAdapter giftAdapter;
    public GiftCategoryAdapter2 categoryAdapter;
    LinearLayoutManager giftLayoutManager, categoryLayoutManager;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;

    /**
     * Code of the last tapped gift, read later by the BUY button of the confirm dialog.
     */
    String selectedGiftCode = "";
    /**
     * Built by selectCategory; refresh and loadGifts reuse whatever it last held.
     */
    String giftUrl = "";
    /**
     * categoryCode is "" until a category is selected and is sent as the notify type. copyCode
     * holds the code from the last successful purchase for the COPY button.
     */
    String categoryCode = "", copyCode = "";
    /**
     * Boolean object, null until the first response or error sets it to false.
     */
    public Boolean isLoading;
    Button notifyButton;
    Button errorButton;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refresh resets the page counter and reloads the current category's gifts; the
            // categories themselves are not reloaded.
            page = 1;
            giftAdapter.clearData();
            loadGifts();
        }
    };

    public void loadGifts() {

        // Offline, the offline layout is shown and no request is sent.
        if (!UiUtils.isNetworkAvailable(getActivity())) {
            showEmptyState(true);
        } else {

            JsonArrayRequest request = new JsonArrayRequest(giftUrl,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);

                            // The list is cleared inside the response as well, so each response
                            // replaces what was shown rather than adding to it.
                            giftAdapter.clearData();

                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);

                                    PackageItem packageItem = new PackageItem();
                                    packageItem.setAmount(jsonObject.getString("pkg_amount"));
                                    packageItem.setDetails(jsonObject.getString("pkg_details"));
                                    packageItem.setName(jsonObject.getString("pkg_name"));
                                    packageItem.setCode(jsonObject.getString("pkg_code"));
                                    packageItem.setTag(jsonObject.getString("pkg_tag"));
                                    // pkg_image and pkg_back are optional and default to an empty
                                    // string. The other five keys are required, and a missing one
                                    // skips that gift.
                                    packageItem.setImage(jsonObject.has("pkg_image") ? jsonObject.getString("pkg_image") : "");
                                    packageItem.setBackground(jsonObject.has("pkg_back") ? jsonObject.getString("pkg_back") : "");
                                    packageItem.setSelected(categoryCode);
                                    // This call overwrites the one above, so each gift ends with
                                    // an empty selected value.
                                    packageItem.setSelected("");

                                    giftAdapter.insertItem(gifts.size(), packageItem);

                                } catch (JSONException e) {
                                }
                            }

                            page++;
                            showEmptyState(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);
                            // On error the empty layout appears if the list is empty; the offline
                            // layout is kept for the no-connection case.
                            showEmptyState(false);
                        }
                    });
            AppController.getInstance().addToRequestQueue(request);
        }

    }

    /**
     * Fetches a status message for the stored hash and username and shows it on errorButton. Each
     * element decides in turn, so the last one wins: for [{status 1, "Sale"}, {status 0, ""}] the
     * button ends hidden. A message must be longer than one character to be shown.
     */
    public void loadError() {

        String url = "https://service.example/api/gift_error/?hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", ""));
        Request<JSONArray> request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                if (jsonObject.getInt("status") == 1 && jsonObject.getString("message").length() > 1) {
                                    errorButton.setText(jsonObject.getString("message"));
                                    errorButton.setVisibility(View.VISIBLE);
                                } else {
                                    errorButton.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorButton.setVisibility(View.GONE);
                    }
                });

        // Volley policy: initial timeout 0 ms, at most one retry, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Asks the service to notify the user about the current category, sending categoryCode as
     * type. Status 1 with a message longer than one character calls showDialog with false;
     * anything else calls it with true.
     */
    public void requestNotify() {
        String url = "https://service.example/api/notify_me/?hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", "")) + "&type=" + categoryCode;
        Request<JSONArray> request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                if (jsonObject.getInt("status") == 1 && jsonObject.getString("message").length() > 1) {
                                    ((ActivityGift) getActivity()).showDialog(jsonObject.getString("message"), false);
                                } else {
                                    ((ActivityGift) getActivity()).showDialog(jsonObject.getString("message"), true);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The cast or getActivity() can fail once the fragment has left its
                        // activity; the exception is ignored.
                        try {
                            ((ActivityGift) getActivity()).showDialog("Something went wrong!", true);
                        } catch (Exception e) {
                        }
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Sends a purchase for the given gift code. The caller shows the loading dialog first, and the
     * response below dismisses it.
     */
    public void buyGift(String giftId) {

        String url = "https://service.example/api/gift_buy/?hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", "")) + "&gift_code=" + URLEncoder.encode(giftId);

        Request<JSONArray> request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        swipeRefresh.setRefreshing(false);
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // The dismiss runs once per element; the inner catch ignores a
                                // missing dialog or activity.
                                try {
                                    ((ActivityGift) getActivity()).progressDialog.dismiss();
                                } catch (Exception e) {
                                }
                                JSONObject jsonObject = response.getJSONObject(i);
                                if (jsonObject.getInt("status") == 1) {

                                    // Stored in the field because the COPY button reads it later,
                                    // after this callback has returned.
                                    copyCode = jsonObject.getString("gift_copy");

                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_light);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.setCancelable(true);

                                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                    lp.copyFrom(dialog.getWindow().getAttributes());
                                    // The dialog is 90% of the screen width, so a 1080 px screen
                                    // gives 972 px; the height wraps its content.
                                    lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                    TextView title = dialog.findViewById(R.id.title);
                                    title.setText("Gift Card");

                                    Button follow = (Button) dialog.findViewById(R.id.bt_follow);
                                    follow.setText("OKAY");

                                    Button cancel = (Button) dialog.findViewById(R.id.bt_cancel);
                                    // The cancel button is relabelled COPY; its listener dismisses
                                    // the dialog and copies copyCode to the clipboard.
                                    cancel.setText("COPY");

                                    TextView description = dialog.findViewById(R.id.content);
                                    description.setText(jsonObject.getString("message"));

                                    ImageButton close = (ImageButton) dialog.findViewById(R.id.bt_close);

                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            UiUtils.copyToClipboard(getContext(), copyCode);
                                            Toast.makeText(getContext(), "Code copied to clipboard", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    follow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                    // The size computed above is written to the window after
                                    // show().
                                    dialog.getWindow().setAttributes(lp);

                                } else {
                                    ((ActivityGift) getActivity()).showDialog(jsonObject.getString("message"), true);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed purchase stops the spinner and shows a fixed error message
                        // through the host activity.
                        swipeRefresh.setRefreshing(false);
                        try {
                            ((ActivityGift) getActivity()).showDialog("Something went wrong!", true);
                        } catch (Exception e) {
                        }

                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads all categories once; unlike gifts, they are not reloaded by pull-to-refresh. Offline
     * it shows the offline layout instead.
     */
    public void loadCategories() {
        if (!UiUtils.isNetworkAvailable(getActivity())) {
            showEmptyState(true);
        } else {
            JsonArrayRequest request = new JsonArrayRequest("https://service.example/api/gift_category/",
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An answer may come after the screen was closed and this page left it.
                            if (getActivity() == null) {
                                return;
                            }
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);

                            // Clearing first means a repeated response replaces the list instead
                            // of duplicating it.
                            categoryAdapter.clearData();

                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);

                                    GiftCategory2 giftCategory = new GiftCategory2();
                                    giftCategory.setCode(jsonObject.getString("gift_code"));
                                    giftCategory.setImage(jsonObject.getString("gift_image"));
                                    giftCategory.setName(jsonObject.getString("gift_name"));

                                    categoryAdapter.insertItem(categories.size(), giftCategory);

                                    // Select the first category while none is chosen yet
                                    if (categoryCode == "") {
                                        // selectCategory sets categoryCode to this code, so the
                                        // check fails for later elements and only the first
                                        // category loads its gifts.
                                        selectCategory(giftCategory);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);
                            // A failed category request falls back to the empty state.
                            showEmptyState(false);
                            error.printStackTrace();
                        }
                    });
            AppController.getInstance().addToRequestQueue(request);
        }
    }

    // Shows the offline view on a network error, or the empty view with the notify button when no gifts were loaded
    public void showEmptyState(Boolean networkError) {
        // The three views are hidden first so the branch below shows at most one layout;
        // errorButton is hidden only when the list is empty. A null activity after detach is
        // swallowed by the catch.
        try {
            LinearLayout giftLayout = (LinearLayout) getActivity().findViewById(R.id.noGift);
            LinearLayout giftError = (LinearLayout) getActivity().findViewById(R.id.noGiftInternet);

            giftError.setVisibility(View.GONE);
            giftLayout.setVisibility(View.GONE);
            notifyButton.setVisibility(View.GONE);

            swipeRefresh.setRefreshing(false);

            if (networkError) {
                giftError.setVisibility(View.VISIBLE);
            } else {
                if (gifts.size() == 0) {
                    giftLayout.setVisibility(View.VISIBLE);
                    notifyButton.setVisibility(View.VISIBLE);
                    errorButton.setVisibility(View.GONE);
                }
            }

            // When the notify button stays hidden, because the offline layout is shown or gifts
            // are present, the status message is fetched again.
            if (notifyButton.getVisibility() == View.GONE) {
                loadError();
            }
        } catch (Exception e) {
        }
    }

    public void selectCategory(GiftCategory2 giftCategory) {
        // categoryCode is set first because the URL below and later notify requests use it.
        categoryCode = giftCategory.getCode();

        // The activity title shows the chosen category's name.
        getActivity().setTitle(giftCategory.getName());
        showRefreshing();

        giftUrl = "https://service.example/api/gift_available/?code=" + categoryCode + "&hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&username=" + URLEncoder.encode(prefs.getString("username", ""));
        // Cleared before the load so the previous category's gifts disappear while the request
        // runs.
        giftAdapter.clearData();
        loadGifts();
    }

    /**
     * Shows the spinner only when online, since offline loadGifts shows the offline layout
     * instead. setRefreshing is posted to the view's queue rather than called directly.
     */
    public void showRefreshing() {
        if (UiUtils.isNetworkAvailable(getActivity())) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    /**
     * SuppressLint("ResourceType") silences lint's resource-type checks for this method.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefs is read before anything that builds a request URL.
        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_Gift);
        swipeRefresh.setOnRefreshListener(refreshListener);

        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary, R.color.primary);

        giftLayoutManager = new LinearLayoutManager(getActivity());
        // Categories scroll horizontally and gifts vertically.
        categoryLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        errorButton = (Button) getActivity().findViewById(R.id.gift_error);
        // Hidden until loadError's response decides whether to show a message.
        errorButton.setVisibility(View.GONE);

        giftRecycler = (RecyclerView) getActivity().findViewById(R.id.rv_Gift);
        categoryRecycler = (RecyclerView) getActivity().findViewById(R.id.rv_GiftCat);

        giftRecycler.setHasFixedSize(true);
        giftRecycler.setLayoutManager(giftLayoutManager);

        categoryRecycler.setHasFixedSize(true);
        categoryRecycler.setLayoutManager(categoryLayoutManager);

        giftAdapter = new PackageAdapter(getActivity(), gifts);
        categoryAdapter = new GiftCategoryAdapter2(getActivity(), categories);

        giftRecycler.setAdapter(giftAdapter);
        categoryRecycler.setAdapter(categoryAdapter);

        // Tapping a gift only opens a confirm dialog; the purchase starts from its BUY button.
        giftRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(),
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                try {
                                    giftAdapter.notifyItemChanged(position);

                                    PackageItem item = gifts.get(position);
                                    // Saved to the field that the BUY button reads.
                                    selectedGiftCode = item.getCode();

                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_light);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.setCancelable(true);

                                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                    lp.copyFrom(dialog.getWindow().getAttributes());
                                    // Same 90% width as the purchase result dialog.
                                    lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                    TextView title = dialog.findViewById(R.id.title);
                                    title.setText("Buy Gift Card");

                                    Button follow = (Button) dialog.findViewById(R.id.bt_follow);
                                    follow.setText("BUY");

                                    TextView description = dialog.findViewById(R.id.content);
                                    // For name "Card" and amount "50" the text reads "Do you want
                                    // to buy Card for 50 MVR?".
                                    description.setText("Do you want to buy " + item.getName() + " for " + item.getAmount() + " MVR?");

                                    ImageButton close = (ImageButton) dialog.findViewById(R.id.bt_close);

                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    Button cancel = (Button) dialog.findViewById(R.id.bt_cancel);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    follow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            // The network is checked at tap time. Offline shows
                                            // the no-internet dialog with the host's progress
                                            // dialog; otherwise showLoading comes before buyGift,
                                            // whose response dismisses it.
                                            if (!UiUtils.isNetworkAvailable(getActivity())) {
                                                UiUtils.showNoInternetDialog(getActivity(), ((ActivityGift) getActivity()).progressDialog);
                                            } else {
                                                ((ActivityGift) getActivity()).showLoading();
                                                buyGift(selectedGiftCode);
                                            }
                                        }
                                    });

                                    dialog.show();
                                    dialog.getWindow().setAttributes(lp);

                                } catch (NumberFormatException e) {
                                }
                            }
                        })
        );

        categoryRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(),
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                try {
                                    // Tapping a category redraws its row and reloads the gifts for
                                    // it through selectCategory.
                                    categoryAdapter.notifyItemChanged(position);
                                    GiftCategory2 category = categories.get(position);
                                    selectCategory(category);
                                } catch (NumberFormatException e) {

                                }
                            }
                        })
        );

        // Looked up before the loads, whose offline view hides it.
        notifyButton = (Button) getActivity().findViewById(R.id.bt_notify);

        // The category response selects the first category, which loads the gifts, while loadError
        // fills errorButton.
        loadCategories();
        loadError();

        // Volley delivers responses on the main thread, so no callback runs before this listener
        // is set.
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as BUY: offline shows the no-internet dialog, otherwise showLoading
                // and then requestNotify.
                if (!UiUtils.isNetworkAvailable(getActivity())) {
                    UiUtils.showNoInternetDialog(getActivity(), ((ActivityGift) getActivity()).progressDialog);
                } else {
                    ((ActivityGift) getActivity()).showLoading();
                    requestNotify();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container adds the view itself.
        return inflater.inflate(R.layout.fragment_gift, container, false);
    }
}
