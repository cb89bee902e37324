/*
 * Lets a user pay for a Medianet package: the user enters an account number and ID card number,
 * loads the owner and packages from a billing endpoint, picks one row, confirms in a dialog and
 * sends the activation. The load button stores the two fields and calls loadPackages; tapping a
 * row stores packageId, packageName and packagePrice; the package button checks these before
 * calling showActivateDialog, whose ACTIVATE button calls activateMedianet. Both requests read the
 * hash and username from the RECHARGE preferences and open a blocking progress dialog first. A
 * successful activation runs resetForm to empty the screen again.
 */
package com.lanbefen.raajje;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.util.RecyclerItemClickListener;
import com.lanbefen.raajje.model.PackageItem;

import java.net.URLEncoder;
import java.util.ArrayList;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMedianet extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Opened in onCreate, and it must be set before loadPackages, activateMedianet or showLoading
     * run, since each of them reads it.
     */
    public SharedPreferences prefs;
    /**
     * Replaced by a new dialog on every showLoading call; the response callbacks dismiss whichever
     * one is current, and showMessage passes it on to UiUtils.
     */
    ProgressDialog progressDialog;
    String packagePrice;
    LinearLayout noMedianetLayout, ownerInfoLayout;
    TextView loadButton, packageButton, ownerText, packageText;
    EditText accountField, nidField;
    /**
     * The same list object is handed to PackageAdapter, so RecyclerView positions index straight
     * into it and size() gives the next append position.
     */
    public ArrayList<PackageItem> packageItems = new ArrayList<>();
    private RecyclerView packageList;
    public PackageAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * accountNumber and nidNumber hold the values copied when packages were loaded, not the live
     * field text; activation sends these, so text edited after loading is only checked for being
     * non-empty, never sent. An empty packageId or packageName means no package is chosen.
     */
    String packageId, accountNumber, nidNumber, packageName;
    InputMethodManager inputMethodManager;

    /**
     * Builds the confirmation text from the values stored at load and selection time; nothing is
     * sent until ACTIVATE is pressed, and close or cancel only dismisses.
     */
    public void showActivateDialog() {
        inputMethodManager.hideSoftInputFromWindow(accountField.getWindowToken(), 0);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog width is 90% of the screen width, truncated to int: a 1080 px wide screen
        // gives 972 px. The params are built here but applied only after show().
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TextView text = (TextView) dialog.findViewById(R.id.title);
        text.setText("Process Medianet BillPay");
        Button follow = (Button) dialog.findViewById(R.id.bt_follow);
        follow.setText("ACTIVATE");
        text = (TextView) dialog.findViewById(R.id.content);
        text.setText("Are you sure you want to Activate " + packageName + ", " + packagePrice + " MVR to " + accountNumber + "?");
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
        // This is the same bt_follow button that was relabelled ACTIVATE above; here it gets its
        // click action.
        Button activate = (Button) dialog.findViewById(R.id.bt_follow);
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the stored account, ID and package id, then dismisses this dialog at once
                // without waiting for the reply; the progress dialog opened by activateMedianet
                // covers the wait.
                activateMedianet(accountNumber, nidNumber, packageId);
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Marks every row "0" and refreshes each one, so that after the click handler selects a row,
     * that row is the only one carrying "1". On an empty list it does nothing.
     */
    public void clearSelection() {
        for (int i = 0; i < packageItems.size(); i++) {
            packageItems.get(i).setSelected("0");
            adapter.notifyItemChanged(i);
        }
    }

    /**
     * Fetches the owner and package list for one account and ID card; the response appends rows
     * through the adapter instead of replacing the list.
     */
    public void loadPackages(String number, String nid) {
        // The list is emptied before the request so that packages from an earlier account do not
        // stay on screen under the new owner; the package picked for that account goes with them.
        adapter.clearData();
        packageId = "";
        packageName = "";
        packageText.setText("Please select a package");
        ownerInfoLayout.setVisibility(View.GONE);
        showLoading();
        //Prepare
        String hash = URLEncoder.encode(prefs.getString("hash", ""));
        String username = URLEncoder.encode(prefs.getString("username", ""));
        String accountNumber = URLEncoder.encode(number);
        String nidNumber = URLEncoder.encode(nid);
        String URL = "https://billpay.example/api/medianet_prepare/?hash=" + hash + "&username=" + username + "&number=" + accountNumber + "&nid=" + nidNumber;
        Request<JSONArray> request = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // Each element of the response array is handled on its own: status 1 fills in the
                // owner and packages, and any other status shows the server message.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);
                        int package_status = object.getInt("status");
                        if (package_status == 1) {
                            ownerText.setText(object.getString("medianet_owner"));
                            ownerInfoLayout.setVisibility(View.VISIBLE);
                            // medianet_packages is read as a string holding JSON text and parsed a
                            // second time here, not read as a nested array.
                            JSONArray packages = new JSONArray(object.getString("medianet_packages"));
                            noMedianetLayout.setVisibility(View.GONE);
                            for (int pak = 0; pak < packages.length(); pak++) {
                                JSONObject mediaObject = packages.getJSONObject(pak);
                                PackageItem packageItem = new PackageItem();
                                packageItem.setPrice(mediaObject.getString("price"));
                                packageItem.setType("Medianet Package");
                                packageItem.setName(mediaObject.getString("name"));
                                packageItem.setId(mediaObject.getString("id"));
                                packageItem.setSubtitle(null);
                                // Inserting at packageItems.size() appends, so three packages land
                                // at positions 0, 1 and 2 in server order.
                                adapter.insertItem(packageItems.size(), packageItem);
                            }
                        } else {
                            // A missing or empty message falls back to the generic text.
                            if (object.optString("message").length() > 0) {
                                showMessage(object.getString("message"), true);
                            } else
                                showMessage("Something went wrong!", true);
                        }
                        // Reached for either status, but skipped when parsing throws; the catch
                        // below only shows the generic message.
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        showMessage("Something went wrong!", true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error responses both end here with the same connection
                // message.
                showMessage("Please check your connection!", true);
            }
        });
        // Zero initial timeout, one retry, and a multiplier of 1.0, so the timeout does not grow
        // for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Follows the same request pattern as loadPackages against the activation endpoint, adding the
     * package id as an extra parameter.
     */
    public void activateMedianet(String number, String nid, String pack) {
        showLoading();
        //Prepare
        String hash = URLEncoder.encode(prefs.getString("hash", ""));
        String username = URLEncoder.encode(prefs.getString("username", ""));
        String accountNumber = URLEncoder.encode(number);
        String nidNumber = URLEncoder.encode(nid);
        String packID = URLEncoder.encode(pack);
        String URL = "https://billpay.example/api/medianet/?hash=" + hash + "&username=" + username + "&number=" + accountNumber + "&nid=" + nidNumber + "&package=" + packID;
        Request<JSONArray> request = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);
                        int package_status = object.getInt("status");
                        // Status 1 means success: the server message, or a default text, is shown
                        // as a non-error, and then the form is reset.
                        if (package_status == 1) {
                            if (object.optString("message").length() > 0) {
                                showMessage(object.getString("message"), false);
                            } else
                                showMessage("Your request has been processed!", false);
                            resetForm();
                        } else {
                            if (object.optString("message").length() > 0) {
                                showMessage(object.getString("message"), true);
                            } else
                                showMessage("Something went wrong!", true);
                        }
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        showMessage("Something went wrong!", true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage("Please check your connection!", true);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Empties the list, clears the selection and both fields, restores the placeholder texts and
     * shows the no-Medianet layout again, so a new account must be loaded before the package
     * button check can pass again.
     */
    public void resetForm() {
        adapter.clearData();
        clearSelection();
        accountField.setText("");
        nidField.setText("");
        packageText.setText("Please select a package");
        ownerText.setText("Owner Details");
        ownerInfoLayout.setVisibility(View.GONE);
        packageId = "";
        packageName = "";
        noMedianetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates to UiUtils with the current progress dialog; the boolean marks an error rather
     * than a success message.
     */
    public void showMessage(String message, Boolean error) {
        UiUtils.showMessageDialog(ActivityMedianet.this, message, error, progressDialog);
    }

    @Override
    public void onBackPressed() {
        // Goes back by starting ActivityMain with NAVIGATION set to "1" and finishing this
        // activity, instead of popping the back stack; the toolbar Up button reaches the same code
        // through onSupportNavigateUp.
        Intent in = new Intent(getApplicationContext(), ActivityMain.class);
        in.putExtra("NAVIGATION", "1");
        startActivity(in);
        finish();
        overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medianet);
        //Prefs
        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);
        // dark_mode sets the night mode for the whole app; only the light branch also makes the
        // status bar light.
        if (prefs.getBoolean("dark_mode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            UiUtils.setLightStatusBar(ActivityMedianet.this);
        }
        UiUtils.setStatusBarColor(this, R.color.cardLight);
        // The navigation bar is recoloured only when the nav_color preference is true.
        if (prefs.getBoolean("nav_color", false)) UiUtils.applyNavigationBarColor(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Views
        setTitle("Medianet BillPay");
        ownerInfoLayout = findViewById(R.id.medianet_owner_info);
        noMedianetLayout = findViewById(R.id.noMedianet);
        loadButton = findViewById(R.id.btn_load);
        packageButton = findViewById(R.id.btn_package);
        ownerText = findViewById(R.id.medianet_owner);
        packageText = findViewById(R.id.medianet_pkg);
        accountField = findViewById(R.id.medianet_account);
        nidField = findViewById(R.id.medianet_nid);
        //Package List
        packageList = (RecyclerView) findViewById(R.id.rv_medianet);
        layoutManager = new LinearLayoutManager(this.getApplicationContext());
        packageList.setHasFixedSize(true);
        packageList.setLayoutManager(layoutManager);
        adapter = new PackageAdapter(ActivityMedianet.this, packageItems);
        packageList.setAdapter(adapter);
        // Row taps are caught by a touch listener on the RecyclerView, not by the adapter; any
        // exception inside the handler, such as one from a position outside the list, is
        // swallowed.
        packageList.addOnItemTouchListener(new RecyclerItemClickListener(this.getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Clearing first leaves only the tapped row selected; its id, name and price
                    // are then copied into fields for the package button check and the
                    // confirmation text.
                    clearSelection();
                    packageItems.get(position).setSelected("1");
                    adapter.notifyItemChanged(position);
                    PackageItem selectedItem = packageItems.get(position);
                    packageText.setText(selectedItem.getName());
                    packageId = selectedItem.getId();
                    packageName = selectedItem.getName();
                    packagePrice = selectedItem.getPrice();
                } catch (Exception e) {
                }
            }
        }));
        // Both start empty so the package button check fails until a row is tapped.
        packageId = "";
        packageName = "";
        packageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountField.setError(null);
                // All four values must be non-empty. Otherwise each empty field gets an error,
                // focus returns to the account field, and a message explains the order of steps.
                if (accountField.getText().toString().length() > 0 && nidField.getText().toString().length() > 0 && packageId.length() > 0 && packageName.length() > 0) {
                    showActivateDialog();
                } else {
                    if (accountField.getText().toString().length() == 0) {
                        accountField.setError("Enter a valid Account Number");
                    }
                    if (nidField.getText().toString().length() == 0) {
                        nidField.setError("Enter a valid ID Card Number");
                    }
                    accountField.requestFocus();
                    showMessage("Enter a valid Account Number with ID Card Number and then select a Package.", true);
                }
            }
        });
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(accountField.getWindowToken(), 0);
                accountField.setError(null);
                // Both fields are required before loading; their values are saved here so that
                // activation later sends exactly what was loaded.
                if (accountField.getText().toString().length() > 0 && nidField.getText().toString().length() > 0) {
                    accountNumber = accountField.getText().toString();
                    nidNumber = nidField.getText().toString();
                    loadPackages(accountField.getText().toString(), nidField.getText().toString());
                } else {
                    if (accountField.getText().toString().length() == 0) {
                        accountField.setError("Enter a valid Account Number");
                    }
                    if (nidField.getText().toString().length() == 0) {
                        nidField.setError("Enter a valid ID Card Number");
                    }
                    accountField.requestFocus();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Creates and shows a new progress dialog on each call, replacing the reference in
     * progressDialog; both branches build the same dialog. Because it is not cancelable, the user
     * cannot dismiss it with back.
     */
    public void showLoading() {
        if (prefs.getBoolean("dark_mode", false)) {
            progressDialog = new ProgressDialog(ActivityMedianet.this);
        } else {
            progressDialog = new ProgressDialog(ActivityMedianet.this);
        }
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
