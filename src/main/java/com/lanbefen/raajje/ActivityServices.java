/*
 * Drives a game top-up screen: it loads service categories and their packages from a remote JSON
 * API, lets the user pick one of each and enter player identifiers, verifies the player, then
 * places the order. onCreate binds views and adapters and then calls loadCategories. The first
 * category parsed goes through selectCategory, which builds servicesUrl and calls loadPackages.
 * Package taps, category taps, the Order button and the order dialog update shared fields such as
 * selectedCategory, packageCode and serviceName, and the later request URLs read those fields.
 * verifyPlayer must succeed before submitOrder is offered, and a successful order calls resetForm
 * to clear the inputs and reload the packages.
 */
package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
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

/**
 * Volley delivers responses on the main thread, so every callback here touches views directly;
 * every view field must be bound in onCreate before loadCategories or loadServiceError is called.
 */
public class ActivityServices extends AppCompatActivity {

    private RecyclerView packageRecycler;
    private RecyclerView categoryRecycler;
    private Toolbar toolbar;
    /**
     * Replaced by each showLoading call and null until the first one; it is passed to showMessage
     * so the message dialog can close it.
     */
    ProgressDialog progressDialog;
    /**
     * Both adapters are built over the packages and categories lists below, and responses add
     * items through insertItem, using the list's current size as the position.
     */
    public PackageAdapter packageAdapter;
    public GiftCategoryAdapter2 categoryAdapter;
    InputMethodManager inputMethodManager;

    public ArrayList<PackageItem> packages = new ArrayList<>();
    public ArrayList<GiftCategory2> categories = new ArrayList<>();

    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager categoryLayoutManager;
    /**
     * Empty until a category is selected; loadCategories compares against this initial empty
     * literal to auto-select the first category it parses.
     */
    String selectedCategoryId = "";

    /**
     * Read by package taps, the order dialog title, verifyPlayer and submitOrder, so all of those
     * paths expect selectCategory to have run.
     */
    GiftCategory2 selectedCategory;
    Button serviceErrorButton;
    /**
     * Copied from the tapped PackageItem. packageCode and packageName are reset to empty strings
     * in onCreate and resetForm, and the Order button requires both to be non-empty.
     */
    String packageCode,packageName, packagePrice;
    /**
     * Built by selectCategory and fetched by loadPackages; it stays empty until a category is
     * selected.
     */
    String servicesUrl = "";
    LinearLayout noNetworkLayout;
    LinearLayout serviceErrorLayout;
    LinearLayout input2Layout;
    /**
     * serviceName is emptied before verification and then filled with the verified player's
     * message text, which submitOrder sends as service_name; serviceType is only stored on package
     * taps.
     */
    String serviceName,serviceType;
    TextView packageText,packageButton;
    EditText playerIdInput,playerId2Input;
    /**
     * Opened in onCreate on the RECHARGE file; it supplies hash and username for every
     * authenticated URL, plus the dark_mode and nav_color flags.
     */
    public SharedPreferences prefs;

    /**
     * Shows the confirmation dialog after verifyPlayer succeeds. desc is the response's msg field,
     * and optString returns an empty string when it is absent, so the built-in question is kept
     * only then. Example: packageName "Pack A", packagePrice "50" and player id 12345 give "Are
     * you sure you want to Order Pack A (50 MVR) to 12345?".
     */
    public void showOrderDialog(String desc) {
        // Hides the keyboard opened for the player id field before the dialog appears.
        inputMethodManager.hideSoftInputFromWindow(
                playerIdInput.getWindowToken(), 0
        );
        Dialog dialog = new Dialog(ActivityServices.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px wide display. lp
        // starts as a copy of the window's attributes, so only width and height differ when it is
        // applied.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("Order " + selectedCategory.getTitle());

        // follow and bt_follow below look up the same view id, so the ORDER label and the order
        // handler end up on one button.
        Button follow = (Button) dialog.findViewById(R.id.bt_follow);
        follow.setText("ORDER");

        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText("Are you sure you want to Order "+packageName+" ("+packagePrice+" MVR) to "+playerIdInput.getText().toString()+"?");
        if(!"".equals(desc)) {
            content.setText(desc);
        }
        ImageButton bt_close = (ImageButton) dialog.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button bt_cancel = (Button) dialog.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
        // Ordering starts submitOrder, which opens the loading dialog at once and sends its
        // request asynchronously, and then closes this dialog; the outcome is reported later
        // through showMessage.
        bt_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    submitOrder();
                dialog.dismiss();
            }
        });

        dialog.show();
        // The size computed above is applied only after show().
        dialog.getWindow().setAttributes(lp);
    }
    /**
     * Marks every package unselected with "0" and redraws each row, so a tap can then mark one row
     * with "1"; freshly loaded packages carry "" until the first tap. Example: with four packages
     * and a tap on position 2, rows 0 to 3 are set to "0" and redrawn, then the tap handler sets
     * row 2 to "1".
     */
    public void clearPackageSelection() {
        for(int i=0;i<packages.size();i++) {
            packages.get(i).setSelected("0");
            packageAdapter.notifyItemChanged(i);
        }
    }
    /**
     * Fetches the selected category's packages from servicesUrl and appends them to the package
     * list. The adapter's clearData runs before the connectivity check; when offline, the
     * no-network layout is shown and no request is made.
     */
    public void loadPackages() {
        packageAdapter.clearData();
        if (
                !UiUtils.isNetworkAvailable(this)
        ) {
            swipeRefresh.setRefreshing(false);
            noNetworkLayout.setVisibility(View.VISIBLE);
        }else{
            JsonArrayRequest request = new JsonArrayRequest(
                    servicesUrl,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // The refresh spinner is stopped on success, on error and on the
                            // offline branch above.
                            swipeRefresh.setRefreshing(false);
                            // Each entry must hold all five pkg_ keys. getString throws for a
                            // missing one, and the empty catch drops that entry while later
                            // entries still load.
                            for (
                                    int i = 0; i < response.length(); i++
                            ) {
                                try {
                                    JSONObject jsonObject = response
                                            .getJSONObject(i);

                                    PackageItem item = new PackageItem();
                                    item.setAmount(jsonObject.getString("pkg_amount"));
                                    item.setDetails(jsonObject.getString("pkg_details"));
                                    item.setName(jsonObject.getString("pkg_name"));
                                    item.setCode(jsonObject.getString("pkg_code"));
                                    item.setTag(jsonObject.getString("pkg_tag"));
                                    item.setSelected("");

                                    // Appends at the end, because the position is the current size
                                    // of the packages list the adapter was built with.
                                    packageAdapter.insertItem(
                                            packages.size(),
                                            item
                                    );
                                }
                                catch (
                                        JSONException e
                                ) {
                                }
                            }
                            // Runs after the whole response is processed, even when every entry
                            // was skipped.
                            noNetworkLayout.setVisibility(
                                    View.GONE
                            );
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            swipeRefresh.setRefreshing(false);
                            // A failed request also hides the no-network layout and adds no
                            // packages.
                            noNetworkLayout.setVisibility(View.GONE);
                        }
                    }
            );
            AppController
                    .getInstance()
                    .addToRequestQueue(
                            request
                    );
        }
    }

    /**
     * Asks the service_error endpoint for an outage notice and shows it on serviceErrorButton.
     * Unlike the other loaders it does not check connectivity first, and a failed request only
     * hides the button.
     */
    public void loadServiceError() {
        // The one-argument URLEncoder.encode encodes with the platform default charset; hash and
        // username fall back to empty strings when they are not stored.
        final String url = "https://topup-service.example/api/service_error/"
                + "?hash="
                + URLEncoder.encode(prefs.getString("hash", ""))
                + "&username="
                + URLEncoder.encode(prefs.getString("username", ""));

        Request<JSONArray> request = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (
                                int i = 0; i < response.length(); i++
                        ) {
                            try {
                                JSONObject itemStats = response
                                        .getJSONObject(
                                                i
                                        );
                                // A notice is shown only for status 1 with a message longer than
                                // one character: "Down" is shown, while "" or "x" hides the
                                // button. Every entry is checked in turn, so the last entry
                                // decides the button's visibility.
                                if (
                                        itemStats.getInt(
                                                "status"
                                        ) == 1
                                                && itemStats
                                                .getString(
                                                        "message"
                                                )
                                                .length() > 1
                                ) {
                                    serviceErrorButton.setText(itemStats.getString("message"));
                                    serviceErrorButton.setVisibility(View.VISIBLE);
                                    serviceErrorLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // Only the button is hidden here, so serviceErrorLayout keeps
                                    // whatever visibility it had; once shown, it stays visible.
                                    serviceErrorButton.setVisibility(
                                            View.GONE
                                    );
                                }
                            }
                            catch (
                                    JSONException e
                            ) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        serviceErrorButton.setVisibility(
                                View.GONE
                        );
                    }
                }
        );
        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier; verifyPlayer and submitOrder use the same policy.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        AppController
                .getInstance()
                .addToRequestQueue(
                        request
                );
    }


    /**
     * Places the order for the verified player. The URL is built at call time from
     * selectedCategory, both player inputs, serviceName from verifyPlayer and packageCode from the
     * package tap, so later edits do not change a request that has already been sent.
     */
    public void submitOrder() {
        showLoading();
        final String url = "https://topup-service.example/api/services/"
                + "?hash="
                + URLEncoder.encode(prefs.getString("hash", ""))
                + "&username="
                + URLEncoder.encode(prefs.getString("username", ""))
                + "&service_type="
                + URLEncoder.encode(selectedCategory.getId())
                + "&service_id="
                + URLEncoder.encode(playerIdInput.getText().toString())
                + "&service_id2="
                + URLEncoder.encode(playerId2Input.getText().toString())
                + "&service_name="
                + URLEncoder.encode(serviceName)
                + "&package="
                + URLEncoder.encode(packageCode);
        Request<JSONArray> request = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Every entry in the response leads to its own showMessage call, so a
                        // response with several entries produces several dialogs.
                        for (
                                int i = 0;
                                i < response.length();
                                i++
                        ) {
                            try {
                                JSONObject itemStats = response
                                        .getJSONObject(
                                                i
                                        );
                                // getInt throws if status is missing or not numeric, which sends
                                // the entry to the catch below.
                                if (
                                        itemStats.getInt(
                                                "status"
                                        ) == 1
                                ) {
                                    // optString checks for a non-empty message without throwing;
                                    // getString reads it only after that check.
                                    if (
                                            itemStats
                                                    .optString(
                                                            "message"
                                                    )
                                                    .length() > 0
                                    ) {
                                        showMessage(
                                                itemStats.getString(
                                                        "message"
                                                ),
                                                Boolean.FALSE
                                        );
                                    } else {
                                        showMessage(
                                                "Your request has been processed!",
                                                Boolean.FALSE
                                        );
                                    }
                                    // A successful order clears both inputs and the chosen package
                                    // and reloads the package list, so a second order needs a new
                                    // selection and a new verification.
                                    resetForm();
                                } else {
                                    if (
                                            itemStats
                                                    .optString(
                                                            "message"
                                                    )
                                                    .length() > 0
                                    ) {
                                        showMessage(
                                                itemStats.getString(
                                                        "message"
                                                ),
                                                Boolean.TRUE
                                        );
                                    } else {
                                        showMessage(
                                                "Something went wrong!",
                                                Boolean.TRUE
                                        );
                                    }
                                }
                                // The loading dialog is dismissed once an entry parses; an entry that
                                // fails to parse shows an error instead, which dismisses it too.
                                progressDialog
                                        .dismiss();
                            }
                            catch (
                                    JSONException e
                            ) {
                                showMessage("Something went wrong!", Boolean.TRUE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error is reported as a connection problem, including a
                        // timeout, an error status or a body that does not parse as a JSON array.
                        showMessage(
                                "Please check your connection!",
                                Boolean.TRUE
                        );
                    }
                }
        );
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        AppController
                .getInstance()
                .addToRequestQueue(
                        request
                );
    }

    /**
     * Loads the category strip. Only the success path calls the category adapter's clearData, so
     * an error leaves the shown categories as they were. The offline branch shows the no-network
     * layout without touching the refresh spinner.
     */
    public void loadCategories() {
        if (
                !UiUtils.isNetworkAvailable(this)
        ) {
            noNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            final String url = "https://topup-service.example/api/service_category/";
            JsonArrayRequest request = new JsonArrayRequest(
                    url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            swipeRefresh.setRefreshing(false);
                            categoryAdapter.clearData();
                            for (
                                    int i = 0; i < response.length(); i++
                            ) {
                                try {
                                    JSONObject jsonObject = response
                                            .getJSONObject(i);

                                    GiftCategory2 item = new GiftCategory2();
                                    // All seven online_ keys are required; an entry missing any of
                                    // them is logged and skipped.
                                    item.setId(jsonObject.getString("online_id"));
                                    item.setImage(jsonObject.getString("online_image"));
                                    item.setLogo(jsonObject.getString("online_logo"));
                                    item.setName(jsonObject.getString("online_name"));

                                    item.setTag1(jsonObject.getString("online_tag1"));
                                    item.setTag2(jsonObject.getString("online_tag2"));
                                    item.setTag3(jsonObject.getString("online_tag3"));

                                    categoryAdapter.insertItem(
                                            categories.size(),
                                            item
                                    );
                                    // Auto-selection happens while selectedCategoryId still refers
                                    // to the initial empty literal, and the comparison is by
                                    // reference. After selectCategory stores the first item's id,
                                    // later entries normally leave the selection alone. The
                                    // selection itself starts that category's package load.
                                    if (
                                            selectedCategoryId == ""
                                    ) {
                                        selectCategory(
                                                item
                                        );
                                    }
                                }
                                catch (
                                        JSONException e
                                ) {
                                    e
                                            .printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            swipeRefresh.setRefreshing(false);
                            noNetworkLayout.setVisibility(View.GONE);
                            error.printStackTrace();
                        }
                    }
            );
            AppController
                    .getInstance()
                    .addToRequestQueue(
                            request
                    );
        }
    }
    /**
     * Clears both player inputs, the package label and the stored package code and name, then
     * reloads packages for the current category. packagePrice and serviceName keep their values.
     */
    public void resetForm() {
        playerIdInput.setText("");
        playerId2Input.setText("");
        packageText.setText("Please select a package");
        packageCode = "";
        packageName = "";
        packageAdapter.clearData();
        loadPackages();
    }
    /**
     * Pull-to-refresh reloads only the current category's package list; categories and the service
     * notice are not fetched again.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Code to Refresh your Content
                    packageAdapter.clearData();
                    loadPackages();
                }
            };

    /**
     * Back always returns to ActivityMain with NAVIGATION set to "1", finishes this activity and
     * plays the right-slide transition.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(getApplicationContext(),ActivityMain.class);
        intent.putExtra("NAVIGATION", "1");
        ActivityServices.this.startActivity(intent);
        finish();		overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);


        prefs = getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        if(
                prefs.getBoolean("dark_mode",
                        false)
        ){
            // A true dark_mode value selects MODE_NIGHT_YES, and false selects MODE_NIGHT_NO
            // together with a light status bar.
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
            );
        }else{
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
            );
            UiUtils.setLightStatusBar(
                    this);
        }
        // The status bar gets the cardLight color in both modes; when nav_color is set, the
        // navigation bar is recolored as well.
        UiUtils.setStatusBarColor(
                this,
                R.color.cardLight
        );
        if(
                prefs.getBoolean("nav_color",
                        false)
        ){
            UiUtils.applyNavigationBarColor(
                    this
            );
        }
        toolbar = (Toolbar) findViewById(
                R.id.toolbar
        );
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Used to hide the keyboard before the verification request and before the order dialog.
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // selectCategory later replaces this with the chosen category's title.
        setTitle("Game Topup");

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_services);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(
                R.color.primary,
                R.color.primary,
                R.color.primary
        );
        serviceErrorLayout = (LinearLayout) findViewById(R.id.service_error_layout);
        noNetworkLayout = (LinearLayout) findViewById(R.id.noMedianet);
        input2Layout = (LinearLayout) findViewById(R.id.holdInput2);

        packageButton = (TextView) findViewById(R.id.btn_package);
        packageText = (TextView) findViewById(R.id.input_package);
        playerIdInput = (EditText) findViewById(R.id.input_1);
        playerId2Input = (EditText) findViewById(R.id.input_2);
        serviceErrorButton = (Button) findViewById(R.id.service_error);
        // The notice button and its layout start hidden; loadServiceError reveals them only for an
        // active notice.
        serviceErrorButton.setVisibility(
                View.GONE
        );
        serviceErrorLayout.setVisibility(
                View.GONE
        );
        packageRecycler = (RecyclerView) findViewById(R.id.rv_medianet);
        packageRecycler.setHasFixedSize(true);
        // A grid with one column lays the packages out as a vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        packageRecycler.setLayoutManager(mLayoutManager);

        categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler = (RecyclerView)findViewById(R.id.rv_GiftCat);
        categoryRecycler.setHasFixedSize(true);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        categoryAdapter = new GiftCategoryAdapter2(this,categories);
        categoryRecycler.setAdapter(categoryAdapter);

        packageAdapter = new PackageAdapter(this, packages);
        packageRecycler.setAdapter(packageAdapter);
        // A package tap moves the single selection to that row and copies its code, name and price
        // into the fields that the Order button and the dialog read.
        packageRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            clearPackageSelection();
                            packages.get(position).setSelected("1");
                            packageAdapter.notifyItemChanged(position);

                            PackageItem packageSelect = packages.get(position);
                            packageText.setText(packageSelect.getName());

                            packageCode = packageSelect.getCode();
                            packageName = packageSelect.getName();
                            packagePrice = packageSelect.getAmount();
                            // If no category is selected yet, this line throws and the catch
                            // swallows it; by then the package fields above have already been set.
                            serviceType = selectedCategory.getId();

                        }catch(Exception e){
                        }
                    }
                }));
        categoryRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                try {
                                    // The tapped row is redrawn before selectCategory loads that
                                    // category's packages and updates the input hints.
                                    categoryAdapter.notifyItemChanged(position);
                                    GiftCategory2 selectedCat = categories.get(position);
                                    selectCategory(selectedCat);
                                }catch (NumberFormatException e) {
                                }
                            }
                        })
        );

        // Set to empty strings before the Order button handler can run, because that handler calls
        // length() on both.
        packageCode = "";
        packageName = "";

        packageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playerIdInput.setError(null);
                        // Proceeding needs a player id and a chosen package; the second input is
                        // not part of this check.
                        if (playerIdInput.getText().toString().length() > 0 && packageCode.length() > 0 && packageName.length() > 0) {
                            // serviceName is emptied here and set again only by a successful
                            // verification.
                            serviceName = "";
                            verifyPlayer();
                        } else {
                            // Each empty input gets its own error, labelled with its hint: the
                            // current category's, or the layout's while no category has loaded.
                            if(playerIdInput.getText().toString().length()==0){
                                playerIdInput.setError("Enter a valid " + playerIdInput.getHint());
                            }
                            if(playerId2Input.getText().toString().length()==0){
                                playerId2Input.setError("Enter a valid " + playerId2Input.getHint());
                            }
                            playerIdInput.requestFocus();
                            showMessage("Enter a valid Player ID and then select a Package.", Boolean.TRUE);
                        }
                    }
                }
        );
        // Categories and the service notice load last, once every view and adapter their callbacks
        // use is bound; the first category's packages follow from loadCategories.
        packageAdapter.clearData();
        loadCategories();
        loadServiceError();
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The toolbar's up arrow takes the same route as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Makes selectedCat current: it sets the title, builds servicesUrl, reloads packages and
     * adapts the second input. The category id goes into the URL without encoding, while hash and
     * username are encoded. Example: an empty second hint hides input2Layout, and any non-empty
     * hint shows it and becomes the field's hint.
     */
    public void selectCategory(GiftCategory2 selectedCat) {
        selectedCategory = selectedCat;
        selectedCategoryId = selectedCat.getId();
        setTitle(selectedCat.getTitle());
        servicesUrl = "https://topup-service.example/api/services_available/"
                + "?code="
                + selectedCategoryId
                + "&hash="
                + URLEncoder.encode(prefs.getString("hash", ""))
                + "&username="
                + URLEncoder.encode(prefs.getString("username", ""));
        // The package request is asynchronous, so the hint and visibility updates below run
        // without waiting for it.
        loadPackages();
        if(selectedCategory.getSecondInputHint().length()==0){
            input2Layout.setVisibility(View.GONE);
        }else{
            input2Layout.setVisibility(View.VISIBLE);
        }
        playerIdInput.setHint(selectedCategory.getFirstInputHint());
        playerId2Input.setHint(selectedCategory.getSecondInputHint());
    }

    /**
     * alert is TRUE for errors and FALSE for confirmations. The current progressDialog is passed
     * along and is still null if showLoading has never run.
     */
    public void showMessage(String message, Boolean alert) {
        UiUtils.showMessageDialog(this, message, alert, progressDialog);
    }

    /**
     * Checks the entered player against the pubg_user endpoint before an order can be confirmed.
     * On status 1 with a non-empty message, that message becomes serviceName and the order dialog
     * opens. Any other answer shows an error and resets the form.
     */
    public void verifyPlayer() {

        inputMethodManager.hideSoftInputFromWindow(
                playerIdInput.getWindowToken(), 0
        );
        showLoading();
        final String url = "https://topup-service.example/api/pubg_user/"
                + "?hash="
                + URLEncoder.encode(prefs.getString("hash", ""))
                + "&username="
                + URLEncoder.encode(prefs.getString("username", ""))
                + "&service_type="
                + URLEncoder.encode(selectedCategory.getId())
                + "&service_id="
                + URLEncoder.encode(playerIdInput.getText().toString())
                + "&service_id2="
                + URLEncoder.encode(playerId2Input.getText().toString())
                + "&package="
                + URLEncoder.encode(packageCode);
        Request<JSONArray> request = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (
                                int i = 0;
                                i < response.length();
                                i++
                        ) {
                            try {
                                JSONObject itemStats = response
                                        .getJSONObject(
                                                i
                                        );
                                if (
                                        itemStats.getInt(
                                                "status"
                                        ) == 1
                                ) {
                                    if (
                                            itemStats
                                                    .optString(
                                                            "message"
                                                    )
                                                    .length() > 0
                                    ) {
                                        serviceName = itemStats
                                                .getString("message");
                                        // msg is optional; when it is absent, optString gives an
                                        // empty string and the dialog keeps its default question.
                                        showOrderDialog(itemStats.optString("msg"));
                                    } else {
                                        showMessage("Please enter a valid Player ID.", Boolean.TRUE);
                                        // A rejected player clears the inputs and the package
                                        // choice, so the user must choose again.
                                        resetForm();
                                    }
                                } else {
                                    showMessage("Please enter a valid Player ID.", Boolean.TRUE);
                                            resetForm();
                                }
                                progressDialog
                                        .dismiss();
                            }
                            catch (
                                    JSONException e
                            ) {
                                showMessage("Something went wrong!", Boolean.TRUE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showMessage(
                                "Please check your connection!",
                                Boolean.TRUE
                        );
                    }
                }
        );
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        AppController
                .getInstance()
                .addToRequestQueue(
                        request
                );
    }
    /**
     * Opens a new loading dialog that cannot be cancelled and stores it in progressDialog. It
     * stays up until a response handler dismisses it or showMessage is given it.
     */
    public void showLoading() {
        if(
                prefs.getBoolean("dark_mode",
                        false)
        ){
            progressDialog = new ProgressDialog(this);
        }else{
            progressDialog = new ProgressDialog(this);
        }
        progressDialog
                .setMessage(
                        "Please wait..."
                );
        progressDialog
                .setCancelable(
                        false
                );
        progressDialog
                .show();
    }

}
