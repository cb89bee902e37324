/*
 * Drives a recharge and bill-payment screen. The user picks one of eight payment types, enters a
 * number and an amount, and the fragment validates them, previews the amount divided by 1.08, can
 * look up an outstanding bill, and sends the payment as a GET request carrying the hash and
 * username stored in the RECHARGE preferences. View references are found on the host activity in
 * onActivityCreated and shared as fields by every handler, and the checked radio button decides
 * which limits, endpoint and bill lookup apply. Processing runs from the process button's checks,
 * through an optional number-trimming dialog and a confirmation dialog, to submitRecharge, whose
 * reply updates the stored balance and broadcasts load_balance. A contact picked from the phone
 * book is cut to 7 digits and broadcast as mobile_details, which the fragment's own receiver,
 * alive from onActivityCreated to onDestroyView, turns into a setNumber call.
 */
package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanbefen.raajje.app.AppController;

import java.net.URLEncoder;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {

    /**
     * Created by registerMobileReceiver and unregistered in onDestroyView; it stays null until
     * onActivityCreated runs.
     */
    BroadcastReceiver mobileReceiver;
    /**
     * Spinner shown while a bill lookup is in flight and hidden when it answers or fails; it is
     * looked up in onActivityCreated, not in bindViews.
     */
    MaterialProgressBar progressBar;
    /**
     * Preferences file RECHARGE: its hash and username go into every request URL, and
     * submitRecharge writes the balance and totals back into it.
     */
    SharedPreferences prefs;
    /**
     * One editor kept for the fragment's whole life; submitRecharge puts the new totals on it and
     * commits them.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Almost every handler reads these two fields' text directly, so both must be bound before any
     * listener can fire.
     */
    EditText amountField, numberField;
    /**
     * billViewButton starts the bill lookups and is shown only for the four bill types;
     * processButton starts validation and is also clicked from code by the verify dialog.
     */
    TextView receiveAmountText, billMessageText, processButton, contactTextView, billViewButton;
    /**
     * The eight payment types, kept mutually exclusive by their click listeners; whichever is
     * checked selects the limits, endpoint, dialog wording and bill lookup used elsewhere.
     */
    RadioButton radioRaastas, radioReload, radioBillPay,radioDhiraaguBillPay,radioDhiraaguOther,
                radioSuperNet, radioCash, radioMFaisaa;
    /**
     * billView holds a fetched bill message; gstView's final visibility is always set by
     * updateAmountReceive.
     */
    LinearLayout billView, gstView;
    /**
     * Amount from the last bill reply that passed the checks in a fetch*Bill response handler.
     */
    String billAmount;


    /**
     * contactButton and contactTextView both open the same contact picker; calculateButton raises
     * a Raastas or Reload amount.
     */
    ImageView contactButton,calculateButton;

    /**
     * Registers a receiver for the mobile_details action and passes each mobile_number extra to
     * setNumber. RECEIVER_NOT_EXPORTED keeps other apps from delivering this action. A failure,
     * for instance with no host activity, is swallowed and leaves the receiver unregistered.
     */
    private void registerMobileReceiver(){
        try{
            mobileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setNumber(intent.getStringExtra("mobile_number"));
                }
            };
            ContextCompat.registerReceiver(getActivity(), mobileReceiver, new IntentFilter("mobile_details"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }catch (Exception ex){

        }
    }

    /**
     * Asks the user to confirm the last 7 characters of a number that is too long. The process
     * button calls it only when the trimmed number has more than 7 characters and the type is
     * neither radioDhiraaguOther nor radioSuperNet, so the substring below always has enough
     * characters; a 10-digit entry shows its digits 4 to 10.
     */
    public void showVerifyNumberDialog() {

        ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light_error);
        dialog.setCancelable(true);

        // Clears any earlier error so that it comes back only if the user rejects the number.
        numberField.setError(null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Copies the dialog window's current attributes so only width and height change; the width
        // is 90% of the screen, so a 1080 px wide display gives 972 px.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ((TextView) dialog.findViewById(R.id.title)).setText("Verify Number");
        ((Button) dialog.findViewById(R.id.bt_follow)).setText("YES");
        ((TextView) dialog.findViewById(R.id.content)).setText("Number must be 7 digits. Is " + numberField.getText().toString().trim().substring(numberField.getText().toString().trim().length() - 7) + " the correct number?");

        ((ImageButton) dialog.findViewById(R.id.bt_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting, by the close icon or the cancel button alike, marks the number
                // invalid and focuses it so it can be edited by hand.
                numberField.setError("Invalid mobile number");
                numberField.requestFocus();
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setError("Invalid mobile number");
                numberField.requestFocus();
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.bt_follow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keep only the last 7 digits and retry processing
                numberField.setText(numberField.getText().toString().trim().substring(numberField.getText().toString().trim().length() - 7));
                // Clicking the process button again repeats every check; the field now holds
                // exactly 7 characters, so both length checks pass and the flow goes on to the
                // amount checks and the confirmation dialog.
                processButton.performClick();
                dialog.dismiss();
            }
        });

        dialog.show();
        // The attributes are applied after show() so the 90% width computed above replaces the
        // dialog window's default size.
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Recomputes the preview line and gstView's visibility from the amount text and the checked
     * type; it runs on every amount edit and at the end of every type click. It first shows amount
     * / 108 * 100 to two decimals, then for Reload (8 to 1000) and Raastas (11 to 1000) replaces
     * that with a minimum or maximum message when the amount falls outside the range.
     */
    public void updateAmountReceive(){
        if(amountField.getText().length() != 0){
            Double amountValue = 0.0;
            try{
                // Dividing by 108 and multiplying by 100 removes an 8% addition: 54 previews as
                // 50.00, 108 as 100.00, 216 as 200.00.
                amountValue = Double.valueOf(amountField.getText().toString()) / 108 * 100;
                receiveAmountText.setText("You will receive "+String.format("%.2f", (amountValue))+" MVR");
                // Amounts are compared as numbers of any size, so a long amount gets the limit
                // message too.
                if(radioReload.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 8){
                        receiveAmountText.setText("Minimum Reload amount is 8 MVR");
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 1000){
                            receiveAmountText.setText("Maximum Reload amount is 1000 MVR");
                        }
                    }
                }else if(radioRaastas.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 11){
                        receiveAmountText.setText("Minimum Raastas amount is 11 MVR");
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 1000){
                          receiveAmountText.setText("Maximum Raastas amount is 1000 MVR");
                        }
                    }
                }
            }catch (Exception ex){
                // A non-numeric amount, such as a lone decimal point, lands here and leaves the
                // earlier preview text in place.
                ex.printStackTrace();
            }
            // Visible by default, which is where it stays for Reload and Raastas; the other six
            // types hide it below and show it again only next to a limit message.
            gstView.setVisibility(View.VISIBLE);
            // For the other six types, the preview computed above stays in the text but gstView is
            // hidden unless the amount is out of range: radioBillPay 20 to 7000,
            // radioDhiraaguBillPay and radioDhiraaguOther 1 to 5000, radioSuperNet 10 to 2500,
            // radioCash 1 to 5000, radioMFaisaa 20 to 1000. The bounds are inclusive, so for
            // radioSuperNet 2500 shows nothing and 2501 shows the maximum message. With no type
            // checked, gstView is simply hidden.
            if(!radioReload.isChecked() && !radioRaastas.isChecked()){
                gstView.setVisibility(View.GONE);
                if(radioBillPay.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 20){
                        receiveAmountText.setText("Minimum Ooredoo BillPay amount is 20 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 7000){
                            receiveAmountText.setText("Maximum Ooredoo BillPay amount is 7000 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(radioDhiraaguBillPay.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 1){
                        receiveAmountText.setText("Minimum Dhiraagu BillPay amount is 1 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 5000){
                            receiveAmountText.setText("Maximum Dhiraagu BillPay amount is 5000 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(radioDhiraaguOther.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 1){
                        receiveAmountText.setText("Minimum Dhiraagu BillPay amount is 1 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 5000){
                            receiveAmountText.setText("Maximum Dhiraagu BillPay amount is 5000 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(radioSuperNet.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 10){
                        receiveAmountText.setText("Minimum SuperNet BillPay amount is 10 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 2500){
                            receiveAmountText.setText("Maximum SuperNet BillPay amount is 2500 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(radioCash.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 1){
                        receiveAmountText.setText("Minimum Dhiraagu Cash-in amount is 1 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 5000){
                            receiveAmountText.setText("Maximum Dhiraagu Cash-in amount is 5000 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(radioMFaisaa.isChecked()){
                    if(Double.parseDouble(amountField.getText().toString()) < 20){
                        receiveAmountText.setText("Minimum m-Faisaa Cash-in amount is 20 MVR");
                        gstView.setVisibility(View.VISIBLE);
                    }else{
                        if(Double.parseDouble(amountField.getText().toString()) > 1000){
                            receiveAmountText.setText("Maximum m-Faisaa Cash-in amount is 1000 MVR");
                            gstView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }else{
            // An empty amount leaves nothing to preview, so gstView is hidden whatever type is
            // checked.
            gstView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the outstanding bill when radioDhiraaguBillPay is checked and the number has more
     * than 4 characters; otherwise it only hides billView. The billViewButton handler calls all
     * four fetch methods in a row, so at most one of them sends a request while the others hide
     * billView, which then stays hidden until a matching reply shows it.
     */
    public void fetchDhiraaguBill(){
        if((radioDhiraaguBillPay.isChecked() && numberField.getText().toString().length() > 4) ){
            // Hiding the button while the request runs keeps it from being pressed again; the
            // response handler brings it back.
            billViewButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Each query value is form-encoded, so spaces or an ampersand in the stored values or
            // in the number cannot split the query.
            String requestUrl = "https://payments.example/api/dhiraagu_bill/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());

            // A JsonArrayRequest without a body is sent as a GET and expects a JSON array in
            // reply; each element is checked on its own.
            Request<JSONArray> request = new JsonArrayRequest(requestUrl,

                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // The progress bar and bill button are reset after this loop, so an
                            // empty array resets them too. A JSONException, such as a missing
                            // status, skips only that element's bill text.
                            for(int i = 0; i < response.length(); i++){
                                try{
                                    JSONObject object = response.getJSONObject(i);
                                    // A bill is shown only when status is 1, the amount and
                                    // message are non-empty, bill_number equals the number field
                                    // as it reads now, and this type is still checked. A reply for
                                    // a number that has since been edited, or one that arrives
                                    // after a switch of type, is dropped; when several elements
                                    // match, the last one wins.
                                    if( object.getInt("status") == 1){
                                        if(object.getString("bill_amount").length() > 0 &&
                                                object.getString("bill_msg").length() > 0){
                                            if(object.getString("bill_number").
                                                    equals(numberField.getText().toString())){
                                                if(radioDhiraaguBillPay.isChecked()){
                                                    billMessageText.setText(object.getString("bill_msg"));
                                                    billView.setVisibility(View.VISIBLE);
                                                    billAmount = object.getString("bill_amount");
                                                }
                                            }
                                        }
                                    }
                                }catch (JSONException ex){

                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            if(radioDhiraaguBillPay.isChecked()){
                                billViewButton.setVisibility(View.VISIBLE);
                            }
                        }

                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or parse error only the spinner is hidden;
                            // billViewButton stays hidden until a bill type is clicked again.
                            progressBar.setVisibility(View.GONE);
                        }

                    });

            // The arguments are the initial timeout in milliseconds (0), the maximum retry count
            // (1) and the backoff multiplier (1.0).
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            // Handed to the shared request queue that AppController provides.
            AppController.getInstance().addToRequestQueue(request);
        }else{
            // A short number or another type clears any bill still on screen.
            billView.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as fetchDhiraaguBill for radioDhiraaguOther and its own endpoint, except for one
     * difference in the reply check.
     */
    public void fetchDhiraaguOtherBill(){
        if((radioDhiraaguOther.isChecked() && numberField.getText().toString().length() > 4) ){
            billViewButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            String requestUrl = "https://payments.example/api/dhiraagu_other_bill/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());

            Request<JSONArray> request = new JsonArrayRequest(requestUrl,

                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            for(int i = 0; i < response.length(); i++){
                                try{
                                    JSONObject object = response.getJSONObject(i);
                                    if( object.getInt("status") == 1){
                                        if(object.getString("bill_amount").length() > 0 &&
                                                object.getString("bill_msg").length() > 0){
                                                // Unlike the other three lookups, bill_number is not
                                                // compared with the field here, so any successful
                                                // element with a non-empty amount and message is
                                                // shown; when there are several, the last one wins.
                                                if(radioDhiraaguOther.isChecked()){
                                                    billMessageText.setText(object.getString("bill_msg"));
                                                    billView.setVisibility(View.VISIBLE);
                                                    billAmount = object.getString("bill_amount");
                                                }

                                        }
                                    }
                                }catch (JSONException ex){

                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            // The button reappears only if this type is still checked when the
                            // reply arrives.
                            if(radioDhiraaguOther.isChecked()){
                                billViewButton.setVisibility(View.VISIBLE);
                            }
                        }

                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                        }

                    });

            // Same retry policy as the other lookups: zero initial timeout, one retry, multiplier
            // 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            AppController.getInstance().addToRequestQueue(request);
        }else{
            billView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the number field on the host activity again, which also refreshes numberField, and
     * returns its text; any failure, such as no attached activity, gives an empty string.
     */
    public String getNumber() {
        try {
            numberField = (EditText) getActivity().findViewById(R.id.rrb_number);
            return numberField.getText().toString();
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Bill lookup for radioBillPay; apart from its endpoint and the radio it checks, it follows
     * fetchDhiraaguBill step for step, including the bill_number match.
     */
    public void fetchOoredooBill(){
       if((radioBillPay.isChecked() && numberField.getText().toString().length() > 4) ){
           billViewButton.setVisibility(View.GONE);
           progressBar.setVisibility(View.VISIBLE);
           String requestUrl = "https://payments.example/api/ooredoo_bill/?"+
                   "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                   "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                   "number="+URLEncoder.encode(numberField.getText().toString());

           Request<JSONArray> request = new JsonArrayRequest(requestUrl,

                   new Response.Listener<JSONArray>() {
                       @Override
                       public void onResponse(JSONArray response) {
                           for(int i = 0; i < response.length(); i++){
                               try{
                                   JSONObject object = response.getJSONObject(i);
                                   if( object.getInt("status") == 1){
                                       if(object.getString("bill_amount").length() > 0 &&
                                               object.getString("bill_msg").length() > 0){
                                           if(object.getString("bill_number").
                                                   equals(numberField.getText().toString())){
                                               if(radioBillPay.isChecked()){
                                                   billMessageText.setText(object.getString("bill_msg"));
                                                   billView.setVisibility(View.VISIBLE);
                                                   billAmount = object.getString("bill_amount");
                                               }
                                           }
                                       }
                                   }
                               }catch (JSONException ex){

                               }
                           }
                           // Hidden whether or not an element matched, so an empty array shows no
                           // bill and simply brings the button back.
                           progressBar.setVisibility(View.GONE);
                           if(radioBillPay.isChecked()){
                               billViewButton.setVisibility(View.VISIBLE);
                           }
                       }

                   },

                   new Response.ErrorListener() {

                       @Override
                       public void onErrorResponse(VolleyError error) {
                           progressBar.setVisibility(View.GONE);
                       }

                   });

           // Same retry policy as the other lookups.
           request.setRetryPolicy(new DefaultRetryPolicy(
                   0,
                   1,
                   1.0F));

           AppController.getInstance().addToRequestQueue(request);
       }else{
           billView.setVisibility(View.GONE);
       }
    }

    /**
     * Sends the payment for the checked type and reports the result through the host activity. It
     * is reached from the confirmation dialog's PROCESS button after the process button has made
     * sure a type is checked, so one of the eight branches below replaces the empty URL. The reply
     * is an array whose elements are handled one by one, so several elements produce several
     * messages.
     */
    public void submitRecharge(){
        ((ActivityMain) getActivity()).showLoading();
        String requestUrl = "";
        // All eight branches send the same four parameters in the same order, hash, username,
        // amount and number, and differ only in the endpoint path.
        if(radioRaastas.isChecked()){
            requestUrl = "https://payments.example/api/raastas/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioReload.isChecked()){
            requestUrl = "https://payments.example/api/reload/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioBillPay.isChecked()){
            requestUrl = "https://payments.example/api/ooredoo_billpay/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioDhiraaguBillPay.isChecked()){
            requestUrl = "https://payments.example/api/dhiraagu_billpay/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioDhiraaguOther.isChecked()) {
            requestUrl = "https://payments.example/api/dhiraagu_billpay_other/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioSuperNet.isChecked()){
            requestUrl = "https://payments.example/api/ooredoo_supernet/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioCash.isChecked()){
            requestUrl = "https://payments.example/api/dhiraagu_cash/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }else if(radioMFaisaa.isChecked()){
            requestUrl = "https://payments.example/api/mfaisacash/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "amount="+URLEncoder.encode(amountField.getText().toString())+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());
        }

        // Same GET-and-array shape as the bill lookups, but the handlers here change stored state
        // and clear the form.
        Request<JSONArray> request = new JsonArrayRequest(requestUrl,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer may come after the screen was closed and this page left it.
                        if(getActivity() == null){
                            return;
                        }
                        for(int i = 0; i < response.length(); i++){
                            try{
                                JSONObject object = response.getJSONObject(i);
                                // Status 1 is success: the server message, or a default text when
                                // it is empty, is passed to showMessage with false, while the
                                // failure branch below passes true.
                                if( object.getInt("status") == 1){
                                    if(object.getString("message").length() > 0){
                                        ((ActivityMain) getActivity()).showMessage(object.getString("message"),false);
                                    }else {
                                        ((ActivityMain) getActivity()).showMessage("Your request has been processed!", false);
                                    }
                                    // A non-empty balance saves balance, total_payments and
                                    // total_recharges and sends a load_balance broadcast that
                                    // setPackage restricts to this app. getString throws on a
                                    // missing key, so a reply without balance skips the rest of
                                    // this element, field clearing included, after its message has
                                    // already been shown.
                                    if(object.getString("balance").length() > 0){
                                        prefsEditor.putString("balance", object.getString("balance"));
                                        prefsEditor.putString("total_payments", object.getString("total_payments"));
                                        prefsEditor.putString("total_recharges", object.getString("total_recharges"));
                                        // commit() writes synchronously, so whatever reacts to
                                        // load_balance reads the new values.
                                        prefsEditor.commit();

                                        Intent intent = new Intent();
                                        intent.setAction("load_balance");
                                        intent.setPackage(getActivity().getPackageName());
                                        getActivity().sendBroadcast(intent);
                                    }
                                    // Clearing the amount fires the text watcher, so
                                    // updateAmountReceive runs again and hides gstView.
                                    amountField.setText("");
                                    numberField.setText("");
                                }else{
                                    if(object.getString("message").length() > 0){
                                        // Ooredoo asks for a national ID card: hand over to the activity's dialog
                                        if(radioBillPay.isChecked() && object.getString("message").toLowerCase().contains("national id card")){
                                            // Each call has its own try so that a failure while
                                            // dismissing the progress dialog does not stop the
                                            // next dialog.
                                            try{
                                                ((ActivityMain) getActivity()).progressDialog.dismiss();
                                            }catch (Exception ex){
                                            }
                                            try{
                                                ((ActivityMain) getActivity()).showOoredooDialog(numberField.getText().toString());
                                            }catch (JSONException ex){
                                            }
                                        }else {
                                            ((ActivityMain) getActivity()).showMessage(object.getString("message"), true);
                                        }
                                    }else {
                                        ((ActivityMain) getActivity()).showMessage("Something went wrong!", true);
                                    }
                                }


                            }catch (JSONException ex){
                            }
                        }
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getActivity() is null if the fragment was detached before the error
                        // arrived; the exception this causes is caught instead of crashing the
                        // app.
                        try{
                            ((ActivityMain) getActivity()).showMessage("Please check your connection!",true);
                        }catch (Exception ex){
                        }
                    }

                });

        // Same retry policy as the lookups.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Called by the mobile_details receiver. It looks up the number field on the activity again,
     * fills it, puts the cursor after the last character and moves focus to the amount so that can
     * be typed next; any exception, for example with no activity attached, is ignored.
     */
    public void setNumber(String number) {

        try {

            numberField = (EditText) getActivity().findViewById(R.id.rrb_number);
            numberField.setText(number);
            numberField.setSelection(numberField.getText().length());
            numberField.refreshDrawableState();
            amountField.requestFocus();
        } catch (Exception ex) {

        }

    }

    /**
     * Finds every view this fragment uses on the host activity rather than on its own root; that
     * works because by onActivityCreated the inflated layout is part of the activity's hierarchy.
     * It must run before any listener is attached, since the listeners use these fields.
     * progressBar is not bound here.
     */
    public void bindViews(){

        billView = (LinearLayout) getActivity().findViewById(R.id.bill_view);
        gstView = (LinearLayout) getActivity().findViewById(R.id.gst_view);
        amountField = (EditText) getActivity().findViewById(R.id.rrb_amount);
        billMessageText = (TextView)getActivity().findViewById(R.id.rrb_amount_bill);
        billViewButton = (TextView) getActivity().findViewById(R.id.btnBillView);
        numberField = (EditText) getActivity().findViewById(R.id.rrb_number);
        receiveAmountText = (TextView) getActivity().findViewById(R.id.rrb_amount_receive);
        processButton = (TextView) getActivity().findViewById(R.id.btn_rrb_process);
        contactTextView = (TextView) getActivity().findViewById(R.id.btn_rrb_contact);

        radioRaastas = (RadioButton) getActivity().findViewById(R.id.radioRaastas);
        radioReload = (RadioButton) getActivity().findViewById(R.id.radioReload);
        // Field names do not follow these ids: radioDhiraaguOther is bound to radioDbills, and
        // radioMFaisaa further down to radiomCash.
        radioDhiraaguOther = (RadioButton) getActivity().findViewById(R.id.radioDbills);
        radioBillPay = (RadioButton) getActivity().findViewById(R.id.radioBillPay);
        radioDhiraaguBillPay = (RadioButton) getActivity().findViewById(R.id.radioBillPayDhiraagu);
        radioSuperNet = (RadioButton) getActivity().findViewById(R.id.radioSuper);
        radioCash = (RadioButton) getActivity().findViewById(R.id.radioCash);
        radioMFaisaa = (RadioButton) getActivity().findViewById(R.id.radiomCash);

        contactButton = (ImageView) getActivity().findViewById(R.id.btn_recharge_contact);
        calculateButton = (ImageView) getActivity().findViewById(R.id.btn_recharge_calculate);

    }

    /**
     * Bill lookup for radioSuperNet; it mirrors fetchDhiraaguBill, bill_number match included,
     * with its own endpoint.
     */
    public void fetchSuperNetBill(){
        if(radioSuperNet.isChecked() && numberField.getText().toString().length() > 4){
            billViewButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            String requestUrl = "https://payments.example/api/super_bill/?"+
                    "hash="+ URLEncoder.encode(prefs.getString("hash",""))+"&"+
                    "username="+URLEncoder.encode(prefs.getString("username",""))+"&"+
                    "number="+URLEncoder.encode(numberField.getText().toString());

            Request<JSONArray> request = new JsonArrayRequest(requestUrl,

                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            for(int i = 0; i < response.length(); i++){
                                try{
                                    JSONObject object = response.getJSONObject(i);
                                    if( object.getInt("status") == 1){
                                        if(object.getString("bill_amount").length() > 0 &&
                                                object.getString("bill_msg").length() > 0){
                                            if(object.getString("bill_number").
                                                    equals(numberField.getText().toString())){
                                                if(radioSuperNet.isChecked()){
                                                    billMessageText.setText(object.getString("bill_msg"));
                                                    billView.setVisibility(View.VISIBLE);
                                                    billAmount = object.getString("bill_amount");
                                                }
                                            }
                                        }
                                    }
                                }catch (JSONException ex){

                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            if(radioSuperNet.isChecked()){
                                billViewButton.setVisibility(View.VISIBLE);
                            }
                        }

                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                        }

                    });

            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            AppController.getInstance().addToRequestQueue(request);
        }else{
            billView.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the whole screen once the activity exists: it opens the preferences, binds the views,
     * attaches every listener and registers the number receiver last. The order matters because
     * every listener below uses fields set by bindViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // MODE_PRIVATE keeps the RECHARGE file readable only by this app.
        prefs = getActivity().getSharedPreferences(
                "RECHARGE", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        bindViews();

        progressBar = (MaterialProgressBar)getActivity().findViewById(R.id.progress_recharge);

       // Opens a phone-number picker; request code 2 sends the result to onActivityResult. The
       // catch covers devices where no app handles ACTION_PICK, where startActivityForResult
       // throws.
       contactTextView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               try{
                   Uri uri = Uri.parse("content://contacts");
                   Intent intent = new Intent(Intent.ACTION_PICK, uri);
                   // The phone content type makes the picker return a phone-number row, whose URI
                   // onActivityResult then queries.
                   intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                   startActivityForResult(intent, 2);
               }catch (Exception ex){

               }
           }
       });

       // Same picker as contactTextView, started from the icon.
       contactButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               try{
                   Uri uri = Uri.parse("content://contacts");
                   Intent intent = new Intent(Intent.ACTION_PICK, uri);
                   intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                   startActivityForResult(intent, 2);
               }catch (Exception ex){

               }
           }
       });

       // Only for Raastas and Reload, this raises the amount so its preview is at least what was
       // typed. For example, 100 gives 100 * 8 / 100 = 8, so 108, whose preview is exactly 100 and
       // needs no extra 1; 10 gives 80 / 100 = 0 in integer division, so 10, whose preview of 9.26
       // falls short, giving 11. A decimal or empty amount makes parseInt throw, and the field is
       // left as it was.
       calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if(radioRaastas.isChecked() || radioReload.isChecked()){
                        // Raise the amount by 8% so that after the 8% deduction the entered value is still covered
                        Integer mvrValue = Integer.parseInt(amountField.getText().toString());
                        // The raise uses integer division, so it can fall one short; the check below
                        // adds 1 then. Math.ceil gets a whole number already, so it changes nothing.
                        Long rechargeValue = Math.round(Math.ceil( Integer.parseInt(amountField.getText().toString())+
                                (Integer.parseInt(amountField.getText().toString()) * 8 / 100)));

                        Double receiveValue = Double.valueOf(rechargeValue) / 108 * 100;
                        // This works out what the preview shows for the raised value and adds 1
                        // when that falls short. For example, 45 is raised to 48, which receives
                        // 44.44, so 49 is written.
                        if(receiveValue < mvrValue){
                            rechargeValue += 1;
                        }

                        // Setting the text fires the amount watcher, so the preview refreshes for
                        // the raised value.
                        amountField.setText(""+rechargeValue);
                    }
                }catch (Exception ex){
                }
            }
        });

        // Runs the checks in a fixed order and stops at the first failure: a number that is too
        // long, a number that is not exactly 7 characters, an empty amount, a Raastas amount under
        // 11, a Reload amount under 8, and finally no type checked. Both number checks are skipped
        // for radioDhiraaguOther and radioSuperNet, whose fields take free text. Passing every
        // check with a network available leads to the confirmation dialog.
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean cancel = false;
                View focusView = null;

                numberField.setError(null);
                amountField.setError(null);
               // The first check uses trimmed text, the second does not: a 7-digit number followed
               // by a space is not sent to the dialog, but reads as 8 characters below and gets
               // the invalid-number error.
               if(numberField.getText().toString().trim().length() > 7 && !radioDhiraaguOther.isChecked() &&
                       !radioSuperNet.isChecked()){
                   // Long numbers go to the dialog, which can trim them and click this button
                   // again.
                   showVerifyNumberDialog();
                   cancel = true;
                   focusView = numberField;
               } else if((numberField.getText().toString().length() < 7 || numberField.getText().toString().length() > 7) && !radioDhiraaguOther.isChecked() &&
                       !radioSuperNet.isChecked()){
                   numberField.setError("Invalid mobile number");
                   cancel = true;
                   focusView = numberField;
               }else if(amountField.getText().toString().length() <= 0){
                   amountField.setError("Enter a valid amount");
                   cancel = true;
                   focusView = amountField;
               }else if(radioRaastas.isChecked() && Double.parseDouble(amountField.getText().toString()) < 11) {
                   amountField.setError("Minimum Raastas amount is 11 MVR");
                   cancel = true;
                   focusView = amountField;
               } else if(radioReload.isChecked() && Double.parseDouble(amountField.getText().toString()) < 8){
                   amountField.setError("Minimum Reload amount is 8 MVR");
                   cancel = true;
                   focusView = amountField;
               }else if(!(radioRaastas.isChecked() || radioReload.isChecked() ||
                       radioBillPay.isChecked() || radioDhiraaguBillPay.isChecked() ||
                       radioDhiraaguOther.isChecked() || radioCash.isChecked() || radioSuperNet.isChecked()
                    || radioMFaisaa.isChecked())){
                   cancel = true;
                   focusView = radioRaastas;
                   Toast.makeText(getContext(),"Please select a Recharge Type",Toast.LENGTH_SHORT).show();
               }
                // focusView is always set whenever cancel is true.
                if (cancel) {
                    focusView.requestFocus();
                }else{
                   // When UiUtils.isNetworkAvailable returns false, UiUtils.showNoInternetDialog
                   // is shown instead, and no confirmation dialog is built.
                   if(!UiUtils.isNetworkAvailable(getActivity())){
                       UiUtils.showNoInternetDialog(getActivity(),((ActivityMain) getActivity()).progressDialog);
                   }else{
                   ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(amountField.getWindowToken(), 0);

                   final Dialog dialog = new Dialog(getContext());
                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                   dialog.setContentView(R.layout.dialog_light);
                   dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                   dialog.setCancelable(true);
                   WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                   lp.copyFrom(dialog.getWindow().getAttributes());
                   lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                   lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                       ((TextView) dialog.findViewById(R.id.title)).setText("Process Recharge");
                       ((Button) dialog.findViewById(R.id.bt_follow)).setText("PROCESS");
                       // The question shows the type, amount and number exactly as they will be
                       // sent; radioDhiraaguBillPay and radioDhiraaguOther share the same wording.
                       if(radioRaastas.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Raastas "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioReload.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Reload "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioBillPay.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Ooredoo BillPay "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioDhiraaguBillPay.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Dhiraagu BillPay "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioDhiraaguOther.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Dhiraagu BillPay "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioSuperNet.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to SuperNet BillPay "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioCash.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to Dhiraagu Cash-in "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }else if(radioMFaisaa.isChecked()){
                           ((TextView) dialog.findViewById(R.id.content)).setText("Are you sure you want to m-Faisaa Cash-in "+amountField.getText().toString()+" MVR to "+numberField.getText().toString()+"?");
                       }

                   ((ImageButton) dialog.findViewById(R.id.bt_close)).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           dialog.dismiss();
                       }
                   });

                   ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           dialog.dismiss();
                       }
                   });

                   ((Button) dialog.findViewById(R.id.bt_follow)).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // Only PROCESS sends anything; close and cancel merely dismiss the
                           // dialog.
                           submitRecharge();
                           dialog.dismiss();
                       }
                   });

                   dialog.show();
                   dialog.getWindow().setAttributes(lp);
                   }

                }
            }
        });

        // Every edit recomputes the preview. onTextChanged runs after the new text is in the
        // field, so updateAmountReceive reads the current value, and setText calls from the
        // calculate button or after a successful payment trigger it as well.
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateAmountReceive();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        billViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four lookups are called, and each one only hides billView unless its own
                // type is checked, so the checked bill type alone sends a request. A call that
                // sends a request may be followed by others that hide billView, which its reply
                // later shows again.
                fetchOoredooBill();
                fetchSuperNetBill();
                fetchDhiraaguBill();
                fetchDhiraaguOtherBill();
            }
        });

        // Each type listener unchecks the other seven so that exactly one type stays checked,
        // resets the number field's input type and hint, hides any old bill and ends with
        // updateAmountReceive, which sets gstView's final visibility whatever was set just before
        // it.
        radioReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioRaastas.setChecked(false);
                radioBillPay.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioSuperNet.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                gstView.setVisibility(View.VISIBLE);
                billView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.GONE);
                updateAmountReceive();
            }
        });

        radioRaastas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioReload.setChecked(false);
                radioBillPay.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioSuperNet.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                gstView.setVisibility(View.VISIBLE);
                billView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.GONE);
                updateAmountReceive();
            }
        });

        // Bill types show billViewButton so a bill can be fetched; Reload, Raastas and the two
        // cash-in types hide it.
        radioBillPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioDhiraaguBillPay.setChecked(false);
                radioReload.setChecked(false);
                radioRaastas.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioSuperNet.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                billView.setVisibility(View.GONE);
                gstView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.VISIBLE);
                updateAmountReceive();
            }
        });

        radioDhiraaguBillPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioBillPay.setChecked(false);
                radioReload.setChecked(false);
                radioRaastas.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioSuperNet.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                billView.setVisibility(View.GONE);
                gstView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.VISIBLE);
                updateAmountReceive();
            }
        });

        radioDhiraaguOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text input and a service or account hint here, since this type skips the
                // 7-character number checks.
                numberField.setInputType(InputType.TYPE_CLASS_TEXT);
                numberField.setHint("Service Number / Account Number");
                radioBillPay.setChecked(false);
                radioReload.setChecked(false);
                radioRaastas.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioSuperNet.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                billView.setVisibility(View.GONE);
                gstView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.VISIBLE);
                updateAmountReceive();
            }
        });

        radioSuperNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text input as for radioDhiraaguOther; this type also skips the number-length
                // checks.
                numberField.setInputType(InputType.TYPE_CLASS_TEXT);
                numberField.setHint("SuperNet Number");
                radioBillPay.setChecked(false);
                radioReload.setChecked(false);
                radioRaastas.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioCash.setChecked(false);
                radioMFaisaa.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                billView.setVisibility(View.GONE);
                gstView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.VISIBLE);
                updateAmountReceive();

            }
        });

        // The cash-in types handle the number field like Reload and Raastas and hide the bill
        // controls.
        radioCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioReload.setChecked(false);
                radioBillPay.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioSuperNet.setChecked(false);
                radioRaastas.setChecked(false);
                radioMFaisaa.setChecked(false);
                gstView.setVisibility(View.VISIBLE);
                billView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.GONE);
                updateAmountReceive();
            }
        });

        radioMFaisaa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberField.setHint("Mobile Number");
                radioReload.setChecked(false);
                radioBillPay.setChecked(false);
                radioDhiraaguOther.setChecked(false);
                radioDhiraaguBillPay.setChecked(false);
                radioSuperNet.setChecked(false);
                radioRaastas.setChecked(false);
                radioCash.setChecked(false);
                gstView.setVisibility(View.VISIBLE);
                billView.setVisibility(View.GONE);
                billViewButton.setVisibility(View.GONE);
                updateAmountReceive();
            }
        });

        // Starts hidden; only the four bill-type listeners show it.
        billViewButton.setVisibility(View.GONE);

        // Registered last, after every field is bound, because setNumber in the receiver uses
        // amountField.
        registerMobileReceiver();
    }

    /**
     * Receives the contact chosen in the picker started with request code 2; any other code or a
     * cancelled pick is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                try{
                    Uri contactData = data.getData();
                    String[] PROJECTION = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    };
                    // Queries only the picked row for its number and display name; on an empty
                    // result moveToFirst leaves the cursor unpositioned, getString throws, and the
                    // catch below absorbs it.
                    Cursor c =  getActivity().getContentResolver()
                            .query(contactData, PROJECTION, null, null, null);
                    c.moveToFirst();
                    String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    c.close();

                    // Keep digits only, then the last 7 of them
                    number = number.replaceAll("[^\\d]", "");
                    // For example, (012) 345-6789 becomes 0123456789, 10 digits, and keeps
                    // 3456789. A number with fewer than 7 digits is kept as it is and later fails
                    // the process button's length check.
                    if(number.length() != 7){
                        if(number.length() > 7){
                            number = number.substring(number.length() - 7);
                        }
                    }
                    // Fills the field directly, then broadcasts mobile_details within this
                    // package; the fragment's own receiver picks it up and calls setNumber with
                    // the same value.
                    numberField.setText(number);
                    amountField.requestFocus();


                    Intent i = new Intent();
                    i.setAction("mobile_details");
                    i.putExtra("mobile_number",number);
                    i.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(i);
                }catch (Exception ex){

                }
            }
        }
    }

    /**
     * Inflates the screen without attaching it, since the fragment manager adds it to the
     * container; bindViews later finds its views through the activity.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recharge, container, false);
    }

    /**
     * Unregisters the receiver from onActivityCreated so it does not outlive the view; an error,
     * such as a receiver that was never registered, is swallowed before the superclass call.
     */
    @Override
    public void onDestroyView() {
        try{
            getActivity().unregisterReceiver(mobileReceiver);
        }catch (Exception ex){

        }

        super.onDestroyView();
    }
}
