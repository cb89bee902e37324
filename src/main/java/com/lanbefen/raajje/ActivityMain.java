/*
 * Hosts the five main pages in a ViewPager and provides the dialogs those pages call back into: a
 * loading spinner, message dialogs, payment details and the ID-card prompt for a bill payment.
 * showLoading stores the spinner in progressDialog, and showMessage hands it to
 * UiUtils.showMessageDialog to be dismissed, so a request starts with showLoading and ends in
 * showMessage. The ID-card prompt leads to payOoredooBill, which reads the amount from the
 * recharge page's field. On success it stores the new balance and totals and broadcasts
 * "load_balance". Exiting needs a second back press within five seconds.
 */
package com.lanbefen.raajje;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.tabs.TabLayout;
import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.model.PaymentItem;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after login: home, add funds, recharge, packages and history pages, with a tab
 * strip for them while the "nav_tabs" setting is on.
 */
public class ActivityMain extends AppCompatActivity {

    // "1" while a second back press would exit
    String exitPending = "0";
    SharedPreferences prefs;
    /**
     * One editor, created in onCreate, is reused for every later write to the preferences.
     */
    SharedPreferences.Editor prefsEditor;
    InputMethodManager inputMethodManager;
    ProgressDialog progressDialog;
    public ViewPager viewPager;
    TabLayout tabLayout;
    RechargeFragment rechargeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (prefs.getBoolean("dark_mode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            UiUtils.setLightStatusBar(this);
        }
        UiUtils.setStatusBarColor(this, R.color.cardLight);
        if (prefs.getBoolean("nav_color", false)) {
            UiUtils.applyNavigationBarColor(this);
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        rechargeFragment = new RechargeFragment();
        // The pager adapter class comes from ActivitySchedule, and the order of addTab fixes the
        // page indices: 0 home, 1 add, 2 recharge, 3 packages, 4 history.
        ActivitySchedule.TabPagerAdapter adapter = new ActivitySchedule.TabPagerAdapter(getSupportFragmentManager());
        adapter.addTab(new HomeFragment(), "HOME");
        adapter.addTab(new AddFundsFragment(), "ADD");
        adapter.addTab(rechargeFragment, "RECHARGE");
        adapter.addTab(new PackageRechargeFragment(), "PACKAGES");
        adapter.addTab(new HistoryFragment(), "HISTORY");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // With five pages, a limit of 4 keeps every page within four of the current one alive,
        // which is all of them. So the rechargeFragment fields that payOoredooBill reads stay
        // created whichever tab is showing.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The tab strip shows unless nav_tabs is stored as false; the pager works either way.
        tabLayout.setVisibility(prefs.getBoolean("nav_tabs", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call creates a new spinner and overwrites progressDialog, so only the latest one can be
     * dismissed by showMessage. The user cannot cancel it, so every path after this must reach
     * showMessage.
     */
    public void showLoading() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showMessage(String message, Boolean error) {
        UiUtils.showMessageDialog(this, message, error, progressDialog);
    }

    /**
     * Builds a titleless, cancellable dialog with a transparent window background, so only the
     * layout's own drawn background shows; showDialog sets the size.
     */
    private Dialog createDialog(int layout) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * The window size is set after show(), from a copy of the window's current attributes. For
     * example, on a screen 1080 pixels wide the dialog is 972 pixels wide and as tall as its
     * content.
     */
    private void showDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void showPaymentDetails(PaymentItem paymentItem) {
        // Reuses the plain message layout. Status "1" reads Completed, "2" reads Pending, and any
        // other value, null included, reads Failed. The cancel button is hidden, and OK and the
        // close icon only dismiss.
        final Dialog dialog = createDialog(R.layout.dialog_light);
        ((TextView) dialog.findViewById(R.id.title)).setText("Payment Details");
        ((TextView) dialog.findViewById(R.id.content)).setText(
                "Reference: " + paymentItem.getReference()
                + "\nDate: " + paymentItem.getDate()
                + "\nTime: " + paymentItem.getTime()
                + "\nFrom: " + paymentItem.getFrom()
                + "\nState: " + ("1".equals(paymentItem.getStatus()) ? "Completed" : "2".equals(paymentItem.getStatus()) ? "Pending" : "Failed"));
        Button follow = (Button) dialog.findViewById(R.id.bt_follow);
        follow.setText("OK");
        dialog.findViewById(R.id.bt_cancel).setVisibility(View.GONE);
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        follow.setOnClickListener(dismiss);
        ((ImageButton) dialog.findViewById(R.id.bt_close)).setOnClickListener(dismiss);
        showDialog(dialog);
    }

    /**
     * Ooredoo asked for the national ID card of the number's owner: asks for it and sends the bill
     * payment again with it.
     */
    public void showOoredooDialog(final String number) throws JSONException {
        // Reuses the dialog_bml layout: its name field becomes the ID card input and its update
        // button becomes PAY.
        final Dialog dialog = createDialog(R.layout.dialog_bml);
        ((TextView) dialog.findViewById(R.id.title)).setText("National ID Card");
        final EditText idCardInput = (EditText) dialog.findViewById(R.id.txt_bml_name);
        idCardInput.setHint("ID Card Number");
        Button payButton = (Button) dialog.findViewById(R.id.bt_bml_update);
        payButton.setText("PAY");
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        ((ImageButton) dialog.findViewById(R.id.bt_close)).setOnClickListener(dismiss);
        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener(dismiss);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input keeps the dialog open and marks the field.
                // Otherwise the dialog closes, and the trimmed ID goes to payOoredooBill together
                // with the number this dialog was opened for.
                if (idCardInput.getText().toString().trim().length() == 0) {
                    idCardInput.setError("Enter a valid ID Card Number");
                    return;
                }
                dialog.dismiss();
                payOoredooBill(number, idCardInput.getText().toString().trim());
            }
        });
        showDialog(dialog);
    }

    private void payOoredooBill(String number, String idCard) {
        showLoading();
        // Each value is encoded with the one-argument URLEncoder.encode, which uses the platform
        // default charset. The amount is read from the recharge page's field at this moment and is
        // not trimmed, so the field must still hold what the user entered. hash and username
        // default to empty strings.
        String url = "https://payments.example/api/ooredoo_billpay/?" +
                "hash=" + URLEncoder.encode(prefs.getString("hash", "")) + "&" +
                "username=" + URLEncoder.encode(prefs.getString("username", "")) + "&" +
                "amount=" + URLEncoder.encode(rechargeFragment.amountField.getText().toString()) + "&" +
                "number=" + URLEncoder.encode(number) + "&" +
                "nid=" + URLEncoder.encode(idCard);
        // The answer is a JSON array; each element is handled on its own and gets its own message
        // dialog.
        Request<JSONArray> request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        // Status 1 means success: the message is shown, the balance and both
                        // totals are stored, and both recharge fields are cleared. Any other
                        // status shows the server's message as an error.
                        if (object.getInt("status") == 1) {
                            showMessage(object.getString("message"), false);
                            prefsEditor.putString("balance", object.getString("balance"));
                            prefsEditor.putString("total_payments", object.getString("total_payments"));
                            prefsEditor.putString("total_recharges", object.getString("total_recharges"));
                            // commit() writes synchronously, so the stored balance is in place
                            // before the "load_balance" broadcast lets listeners read it again.
                            prefsEditor.commit();
                            Intent intent = new Intent("load_balance");
                            // Setting the package limits the broadcast to receivers in this app.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            rechargeFragment.amountField.setText("");
                            rechargeFragment.numberField.setText("");
                        } else {
                            showMessage(object.getString("message"), true);
                        }
                    } catch (JSONException e) {
                        // An element with a missing field or a wrong type shows a generic error;
                        // elements before it have already been handled.
                        showMessage("Something went wrong!", true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure shows a single connection error dialog, which also
                // dismisses the spinner.
                showMessage("Please check your connection!", true);
            }
        });
        // Sets an initial timeout of 0 ms, at most one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // The first press arms the exit and starts a five-second timer that disarms it. A second
        // press while armed closes the task's activities. For example, presses at 0 s and 3 s
        // exit; presses at 0 s and 6 s show the toast twice.
        if (exitPending == "0") {
            exitPending = "1";
            Toast.makeText(getApplicationContext(), "Press again to exit!", Toast.LENGTH_SHORT).show();
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    exitPending = "0";
                }
            }.start();
        } else {
            // finishAffinity closes this activity and those below it in the same task.
            finishAffinity();
            overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
        }
    }
}
