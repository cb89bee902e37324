/*
 * Runs the sign-in screen of a top-up app. One activity swaps seven layout containers (password
 * login, register, forgot, reset, activate, PIN and fingerprint) by toggling their visibility, and
 * it calls a JSON API through Volley requests placed on the AppController queue. A successful
 * password login saves the returned account data in the "RECHARGE" shared preferences. If no PIN
 * is stored yet, the PIN setup view follows, then an optional fingerprint offer, and then
 * ActivityMain opens. On later launches with stored credentials and a PIN, the password form is
 * skipped: PIN or fingerprint unlock reloads the saved username and password and calls login()
 * again. The view handlers write the shared username, password and prefs editor fields before each
 * network method reads them.
 */
package com.lanbefen.raajje;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.onesignal.OneSignal;
import com.lanbefen.raajje.app.AppController;
import com.lanbefen.raajje.app.FormRequest;

import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

import io.intercom.android.sdk.Intercom;

import java.net.URLEncoder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the activity and the fingerprint listener: initFingerprint builds
 * FingerprintAuthHelper with this object as its listener, so onFingerprintStatus and
 * onFingerprintListening receive the helper's callbacks.
 */
public class ActivityLogin extends AppCompatActivity implements FahListener
{

    // "1" while a second back press would exit
    String exitPending = "0";
    /**
     * Opened in onCreate on the "RECHARGE" file; holds the credentials, the PIN, the unlock flags
     * and the account fields that login() saves.
     */
    SharedPreferences prefs;
    /**
     * One editor reused by every method. Each group of puts ends with commit(), which writes
     * synchronously, so the next read through prefs sees the new values.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Credentials that the next network call reads. The form handlers set them, or a PIN or
     * fingerprint unlock reloads them from prefs.
     */
    String username;
    String password;
    /**
     * OneSignal user id sent as the code parameter by login(); set to empty when it can't be read
     * or is null.
     */
    String deviceCode;
    /**
     * First PIN typed during setup; an empty value means the first entry is still expected.
     */
    String pin;
    /**
     * Second PIN typed during setup; it is filled only after pin already holds a value.
     */
    String confirmPin;
    // "1" sets a new PIN, "2" checks the stored one
    String pinMode;
    /**
     * Key typed on the reset view, sent as the code parameter of the reset request.
     */
    String resetKey;
    /**
     * Count of wrong PINs for this activity instance; set to 0 in onCreate and not reset by a
     * correct PIN.
     */
    Integer failedAttempts;
    /**
     * Sent as the version query parameter on every request; assigned in onCreate.
     */
    String appVersion;
    /**
     * Replaced by showLoading on every request and handed to UiUtils for the message and
     * no-internet dialogs.
     */
    ProgressDialog progressDialog;
    EditText usernameInput;
    EditText passwordInput;
    ImageView imageFinger;
    TextView fingerMessage;
    TextView btnLogin;
    TextView btnReset;
    TextView btnRegisterLogin;
    TextView btnRegisterRegister;
    TextView btnActivate;
    TextView btnResetLogin;
    TextView btnActivateLogin;
    TextView btnResetProcess;
    TextView btnForgot;
    TextView btnRegister;
    TextView btnForgotLogin;
    TextView btnHaveKey;
    TextView btnOffline;
    TextView btnOfflinePin;
    LinearLayout loginPin;
    LinearLayout loginFinger;
    LinearLayout registerView;
    LinearLayout loginView;
    LinearLayout loginForgot;
    LinearLayout loginReset;
    LinearLayout loginActivate;
    ScrollView loginBackground;
    EditText registerUsername;
    EditText registerPassword;
    EditText registerPasswordConfirm;
    EditText forgotUsername;
    EditText resetKeyInput;
    EditText resetPassword;
    EditText resetPasswordConfirm;
    EditText activateUsername;
    /**
     * True only when initFingerprint built the helper without an exception and the helper reports
     * enabled hardware.
     */
    boolean fingerprintSupported;
    /**
     * Null until initFingerprint runs, so each lifecycle call on it is wrapped in a try block.
     */
    private FingerprintAuthHelper fingerprintHelper;
    /**
     * Bound only in showPinSetup and showPinLogin, not in bindViews, so it can still be null when
     * a password login reply arrives.
     */
    PinLockView pinLockView;
    TextView pinMessage;
    private IndicatorDots indicatorDots;
    InputMethodManager inputMethodManager;
    /**
     * One listener serves both PIN modes. onComplete branches on pinMode, which showPinSetup or
     * showPinLogin sets before attaching this listener.
     */
    private PinLockListener pinListener = new PinLockListener()
    {
        @Override
        public void onPinChange(int pinLength, String intermediatePin)
        {
            Log.d("", "Pin changed, new length " + pinLength);
        }

        @Override
        public void onComplete(String pin)
        {
            // Setup mode needs two completions: the first is kept in pin, the second in
            // confirmPin, and then the two are compared.
            if (pinMode.equals("1"))
            {
                // An empty pin means this is the first entry. The pad is cleared so the same
                // digits can be typed again to confirm.
                if (ActivityLogin.this.pin.length() < 1)
                {
                    ActivityLogin.this.pin = pin;
                    pinMessage.setText("Confirm your Pin");
                    pinLockView.resetPinLockView();
                }else
                if (confirmPin.length() < 1)
                {
                    // Once both pin and confirmPin are filled after a match, further completions
                    // in mode 1 reach neither branch and do nothing.
                    confirmPin = pin;
                    if (ActivityLogin.this.pin.equals(pin))
                    {
                        // The logged flag and pin_code together make the account unlockable by
                        // PIN; onCreate checks both, plus a stored username and password.
                        prefsEditor.putBoolean("logged", true);
                        prefsEditor.putString("pin_code", ActivityLogin.this.pin);
                        prefsEditor.commit();
                        pinLockView.resetPinLockView();
                        // The helper is built here so that fingerprintSupported reflects the
                        // hardware before the code chooses between the fingerprint offer and going
                        // straight to ActivityMain.
                        initFingerprint();
                        if (fingerprintSupported)
                        {
                            showFingerprintDialog();
                        }else
                        {
                            // Without fingerprint hardware, fingerprint unlock is turned off, so
                            // onCreate picks the PIN view on the next launch.
                            prefsEditor.putBoolean("finger", false);
                            prefsEditor.commit();
                            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                            finish();
                        }
                    } else
                    {
                        // On a mismatch both entries are cleared, so the next completion counts as
                        // a new first entry. showPinSetup overwrites the message, which is why the
                        // mismatch text is set after it.
                        ActivityLogin.this.pin = "";
                        confirmPin = "";
                        pinLockView.resetPinLockView();
                        showPinSetup();
                        pinMessage.setText("Pin doesn't match! Lets try again!");
                    }
                }
            }else
            if (pinMode.equals("2"))
            {
                // Unlock mode compares the completed PIN with the one stored during setup.
                if (pin.equals(prefs.getString("pin_code", "")))
                {
                    // The form is bypassed: the saved credentials become the ones that login()
                    // sends.
                    username = prefs.getString("username", "");
                    password = prefs.getString("password", "");
                    pinMessage.setText("Authentication Successful");
                    // showPinLogin makes the offline button visible only when there is no network
                    // and SMS support is on, so its visibility selects ActivityOffline over a
                    // network login.
                    if (btnOfflinePin.getVisibility() == View.VISIBLE)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityOffline.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                        finish();
                    }else
                    {
                        login();
                    }
                }else
                {
                    pinLockView.resetPinLockView();
                    // Worked count: wrong PINs 1, 2 and 3 show 4, 3 and 2 attempts left, the 4th
                    // shows the final warning, and the 5th clears the session.
                    failedAttempts = failedAttempts + 1;
                    // after five wrong PINs the stored session is cleared
                    if (failedAttempts >= 5)
                    {
                        // Clears the password, hash, balance, bank fields, PIN and logged flag so
                        // that onCreate won't offer quick unlock again. The username stays and is
                        // put back in the form, while the password field is refilled from the now
                        // empty stored value.
                        prefsEditor.putString("password", "");
                        prefsEditor.putString("hash", "");
                        prefsEditor.putString("balance", "");
                        prefsEditor.putString("bank_account", "");
                        prefsEditor.putString("bank_account_name", "");
                        prefsEditor.putBoolean("logged", false);
                        prefsEditor.putString("pin_code", "");
                        prefsEditor.commit();
                        usernameInput.setText(prefs.getString("username", ""));
                        passwordInput.setText(prefs.getString("password", ""));
                        showLoginView();
                    }else
                    if (failedAttempts == 4)
                    {
                        pinMessage.setText("You will be logged out after 1 more failed attempt");
                    }else
                    {
                        pinMessage.setText("Invalid Pin\n" + (5 - failedAttempts) + " attempts left");
                    }
                }
            }
            Log.d("", "Pin complete");
        }

        @Override
        public void onEmpty()
        {
            Log.d("", "Pin empty");
        }
    };

    /**
     * A match counts only while the fingerprint view is shown, so a success reported while another
     * view is up is ignored.
     */
    @Override
    public void onFingerprintStatus(boolean withFingerprint, int errorCode, CharSequence errorMessage) {
        if (withFingerprint) {

            if (loginFinger.getVisibility() == View.VISIBLE) {
                fingerMessage.setText("Authentication Successful");
                username = prefs.getString("username", "");
                password = prefs.getString("password", "");
                // Same rule as the PIN path: a visible offline button means no network with SMS
                // support, so ActivityOffline opens instead of a network login.
                if (btnOffline.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(getApplicationContext(), ActivityOffline.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                    finish();
                } else {
                    login();
                }
            }
        } else {
            // A failure falls back to the PIN view only while the fingerprint view is visible.
            // Either of the two listed helper codes also opens the device security settings.
            if (fingerprintHelper != null) {

                if (loginFinger.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getApplicationContext(), "Fingerprint Authentication Failed!", Toast.LENGTH_SHORT).show();
                    showPinLogin();
                }
                // error codes reported by the fingerprint helper
                if (errorCode == -102 || errorCode == -101) {
                    fingerprintHelper.openSecuritySettings();
                }
            }
        }

    }

    /**
     * Listening progress and time left are not used.
     */
    @Override
    public void onFingerprintListening(boolean listening, long timeLeft) {

    }

    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Offered right after a PIN is set on hardware with fingerprint support. All three buttons
     * lead to ActivityMain, but only YES stores finger as true, and onCreate reads that flag to
     * choose fingerprint unlock over PIN.
     */
    public void showFingerprintDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // The width is 90% of the screen width, e.g. 1080 px gives 972 px; the height wraps the
        // content.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("Quick Topup");
        Button followButton = (Button) dialog.findViewById(R.id.bt_follow);
        followButton.setText("YES");
        Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
        cancelButton.setText("NO");
        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText("Do you want to use Fingerprint to quickly access Quick Topup?");
        ImageButton bt_close = (ImageButton) dialog.findViewById(R.id.bt_close);
        // The close button behaves like NO: it turns fingerprint unlock off and continues to
        // ActivityMain.
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                prefsEditor.putBoolean("finger", false);
                prefsEditor.commit();
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
                ActivityLogin.this.finish();
                overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefsEditor.putBoolean("finger", false);
                prefsEditor.commit();
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
                ActivityLogin.this.finish();
                overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                finish();
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefsEditor.putBoolean("finger", true);
                prefsEditor.commit();
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
                ActivityLogin.this.finish();
                overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                finish();
            }
        });
        // The computed size is applied to the window after show(); apart from width and height,
        // the params are a copy of the dialog's own attributes.
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Sends the typed username as the code parameter to the activate endpoint. Status 1 shows the
     * server message (or a default one) and returns to the login view. Any other status shows an
     * error and, if a url field is present, opens it with ACTION_VIEW.
     */
    public void activateAccount() {
        if (!isNetworkAvailable()) {
            UiUtils.showNoInternetDialog(this, progressDialog);
        } else {
            showLoading();
            // URLEncoder.encode with a single argument uses the platform default charset.
            String url = "https://topup-api.example/api/activate/?code=" + URLEncoder.encode(username) + "&version=" + appVersion;
            Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The reply is a JSON array, and each element is handled in turn, so a reply
                    // with several elements can show several dialogs.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            if (jsonObject.getInt("status") == 1) {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), false);
                                } else {
                                    showMessage("Your request has been processed!", false);
                                }
                                showLoginView();
                            } else {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), true);
                                } else {
                                    showMessage("Something went wrong!", true);
                                }
                                if (jsonObject.optString("url").length() > 0) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    startActivity(webIntent);
                                }
                            }


                        } catch (JSONException e) {
                            // An element that can't be read, e.g. one without an integer status,
                            // shows the generic error dialog.
                            showMessage("Something went wrong!", true);
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage("Something went wrong!", true);


                }
            });
            // Volley retry policy: initial timeout of 0 ms, at most one retry, backoff multiplier
            // 1.0.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
            // The request goes on the app-wide queue; Volley delivers the listener callbacks later
            // on the main thread.
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);

        }
    }

    /**
     * Sends the typed username as the mobile parameter. Status 1 saves the username, clears the
     * stored password and opens the reset view so the received key can be entered. Other statuses
     * follow the same error and url handling as activateAccount.
     */
    public void forgotPassword() {
        if (!isNetworkAvailable()) {
            UiUtils.showNoInternetDialog(this, progressDialog);
        } else {
            showLoading();

            String url = "https://topup-api.example/api/forgot/?mobile=" + URLEncoder.encode(username) + "&version=" + appVersion;
            Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            if (jsonObject.getInt("status") == 1) {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), false);
                                } else {
                                    showMessage("Your request has been processed!", false);
                                }
                                // The username is saved before the views change, so usernameInput
                                // can be refilled from prefs for the later login.
                                prefsEditor.putString("username", username);
                                prefsEditor.putString("password", "");
                                prefsEditor.commit();
                                showResetView();
                                usernameInput.setText(prefs.getString("username", ""));
                            } else {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), true);
                                } else {
                                    showMessage("Something went wrong!", true);
                                }
                                if (jsonObject.optString("url").length() > 0) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    startActivity(webIntent);
                                }
                            }


                        } catch (JSONException e) {
                            showMessage("Something went wrong!", true);
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage("Something went wrong!", true);


                }
            });
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);

        }
    }

    /**
     * Posts the stored or typed credentials and the device id, then saves the account fields from
     * a status 1 reply. After that it opens either PIN setup or ActivityMain, depending on whether
     * a PIN is already stored. A rejected login clears the logged flag and returns to the password
     * form.
     */
    public void login() {
        if (!isNetworkAvailable()) {
            UiUtils.showNoInternetDialog(this, progressDialog);
        } else {

            // id from the OneSignal SDK; empty if it can't be read
            try {
                deviceCode = OneSignal.getDeviceState().getUserId();
            } catch (Exception e) {
                deviceCode = "";
            }

            showLoading();
            // Both an exception and a null id end as an empty code, so URLEncoder.encode below
            // never receives null.
            if (deviceCode == null) {
                deviceCode = "";
            }

            String url = "https://topup-api.example/api/login/?username=" + URLEncoder.encode(username) + "&version=" + appVersion + "&code=" + URLEncoder.encode(deviceCode);

            // The username, version and device code travel as query parameters, while the password
            // goes to FormRequest as a separate form-style string instead of in the URL.
            Request<JSONArray> jsonArrayRequest = new FormRequest(url, "password=" + URLEncoder.encode(password), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            // pinLockView is still null on a password login before any PIN view
                            // was shown; the try ignores the resulting exception.
                            pinLockView.resetPinLockView();
                        } catch (Exception ignored) {
                        }

                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            if (jsonObject.getInt("status") == 1) {
                                try {
                                    // The loading dialog is closed before any result is shown; an
                                    // exception from dismissing it is ignored.
                                    progressDialog.dismiss();
                                } catch (Exception ignored) {
                                }
                                try {
                                    if (jsonObject.optString("message").length() > 0) {
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                    // Every key is read with getString, so a reply missing any of
                                    // them throws at that key. The empty catch below then skips
                                    // commit() and opens neither PIN setup nor ActivityMain; the
                                    // puts made so far stay pending in the shared editor until its
                                    // next commit.
                                    prefsEditor.putString("username", username);
                                    // Saved in lower case, so PIN and fingerprint unlock send this
                                    // lower-cased form back to login().
                                    prefsEditor.putString("password", password.toLowerCase());
                                    prefsEditor.putString("hash", jsonObject.getString("hash"));
                                    prefsEditor.putString("balance", jsonObject.getString("balance"));
                                    prefsEditor.putString("bank_account", jsonObject.getString("bank_account"));
                                    prefsEditor.putString("mib_account", jsonObject.getString("mib_account"));
                                    prefsEditor.putString("mib_account_usd", jsonObject.getString("mib_account_usd"));
                                    prefsEditor.putString("bank_usd_account", jsonObject.getString("bank_usd_account"));
                                    prefsEditor.putString("bank_account_name", jsonObject.getString("bank_account_name"));

                                    prefsEditor.putString("bank_details", jsonObject.getString("bank_details"));
                                    prefsEditor.putString("bank_details_new", jsonObject.getString("bank_details_new"));
                                    prefsEditor.putString("total_payments", jsonObject.getString("total_payments"));
                                    prefsEditor.putString("total_recharges", jsonObject.getString("total_recharges"));
                                    prefsEditor.putString("app_message", jsonObject.getString("app_message"));

                                    prefsEditor.putString("bml_name", jsonObject.getString("bml_name"));
                                    prefsEditor.putString("bml_name_text", jsonObject.getString("bml_name_text"));
                                    prefsEditor.putString("mib_name", jsonObject.getString("mib_name"));
                                    prefsEditor.putString("mib_name_text", jsonObject.getString("mib_name_text"));
                                    prefsEditor.putString("mib_page", jsonObject.getString("mib_page"));

                                    prefsEditor.putString("sms_support", jsonObject.getString("sms_support"));
                                    prefsEditor.putString("notification_support", jsonObject.getString("notification_support"));
                                    prefsEditor.putString("push_notification_support", jsonObject.getString("push_notification_support"));


                                    prefsEditor.commit();

                                    // without a stored PIN one has to be set first
                                    if (!prefs.getBoolean("logged", false) || prefs.getString("pin_code", "").length() < 1) {
                                        // Reached on a first login, or after five wrong PINs
                                        // cleared pin_code: pinMode becomes "1", so the next
                                        // completed PIN starts setup.
                                        showPinSetup();
                                    } else {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Exception ignored) {
                                        }

                                        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                                        finish();

                                    }
                                } catch (JSONException ex) {

                                }

                            } else {
                                // A rejected login shows the server message or a default one, and
                                // opens the reply's url when one is given.
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), true);
                                } else {
                                    showMessage("Something went wrong!", true);
                                }
                                if (jsonObject.optString("url").length() > 0) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    startActivity(webIntent);
                                }

                                // Clearing logged makes onCreate show the password form on the
                                // next launch instead of quick unlock.
                                prefsEditor.putBoolean("logged", false);
                                prefsEditor.commit();
                                showLoginView();
                                // An activation value of 2 moves from the login view to the
                                // activate view. A reply without activation throws here, and the
                                // login view stays.
                                if (jsonObject.getInt("activation") == 2) {
                                    showActivateView();
                                }
                            }


                        } catch (JSONException e) {

                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The PIN pad is also cleared after a network error, so a PIN unlock can be
                    // tried again.
                    try {
                        pinLockView.resetPinLockView();
                    } catch (Exception ignored) {
                    }
                    showMessage("Something went wrong!", true);
                }
            });
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);

        }
    }

    /**
     * Registers the typed username and password. Status 1 saves the username, clears the stored
     * password and opens the activate view; other statuses show an error and open any url given.
     */
    public void register() {
        if (!isNetworkAvailable()) {
            UiUtils.showNoInternetDialog(this, progressDialog);
        } else {
            showLoading();

            String url = "https://topup-api.example/api/register/?username=" + URLEncoder.encode(username) + "&version=" + appVersion;
            Request<JSONArray> jsonArrayRequest = new FormRequest(url, "password=" + URLEncoder.encode(password), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            if (jsonObject.getInt("status") == 1) {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), false);
                                } else {
                                    showMessage("Your request has been processed!", false);
                                }
                                // The saved username is also put back in the login form, so it is
                                // ready once activation is done.
                                prefsEditor.putString("username", username);
                                prefsEditor.putString("password", "");
                                prefsEditor.commit();
                                showActivateView();
                                usernameInput.setText(prefs.getString("username", ""));
                            } else {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), true);
                                } else {
                                    showMessage("Something went wrong!", true);
                                }
                                if (jsonObject.optString("url").length() > 0) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    startActivity(webIntent);
                                }
                            }


                        } catch (JSONException e) {
                            showMessage("Something went wrong!", true);
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage("Something went wrong!", true);


                }
            });
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);

        }
    }

    /**
     * Sends the reset key as the code parameter and the new password in the form string. Status 1
     * clears the stored password and returns to the login view with the saved username filled in.
     */
    public void resetPassword() {
        if (!isNetworkAvailable()) {
            UiUtils.showNoInternetDialog(this, progressDialog);
        } else {

            showLoading();

            String url = "https://topup-api.example/api/reset_password/?code=" + URLEncoder.encode(resetKey) + "&version=" + appVersion;
            Request<JSONArray> jsonArrayRequest = new FormRequest(url, "password=" + URLEncoder.encode(password) + "&confirm_password=" + URLEncoder.encode(password), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            if (jsonObject.getInt("status") == 1) {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), false);
                                } else {
                                    showMessage("Your request has been processed!", false);
                                }
                                // With the stored password empty, onCreate won't offer quick
                                // unlock until a new password login succeeds.
                                prefsEditor.putString("password", "");
                                prefsEditor.commit();
                                showLoginView();
                                usernameInput.setText(prefs.getString("username", ""));
                            } else {
                                if (jsonObject.optString("message").length() > 0) {
                                    showMessage(jsonObject.getString("message"), true);
                                } else {
                                    showMessage("Something went wrong!", true);
                                }
                                if (jsonObject.optString("url").length() > 0) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    startActivity(webIntent);
                                }
                            }


                        } catch (JSONException e) {
                            showMessage("Something went wrong!", true);
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage("Something went wrong!", true);


                }
            });
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);

        }
    }

    /**
     * While the fingerprint view is visible, back switches to PIN entry instead of counting toward
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (loginFinger.getVisibility() == View.VISIBLE) {
            showPinLogin();
        } else {
            // Two back presses within 5 seconds exit. The first press sets exitPending and starts
            // a timer whose onFinish clears it again.
            if (exitPending == "0") {
                exitPending = "1";
                Toast.makeText(getApplicationContext(), "Press again to exit!",
                        Toast.LENGTH_SHORT).show();
                // The timer runs 5000 ms in total with a 1000 ms tick; nothing happens on a tick.
                CountDownTimer pendingExit = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        exitPending = "0";
                    }
                };
                pendingExit.start();
            } else {
                try {
                    // finishAffinity closes this activity and those below it in the task; if it
                    // throws, plain finish() is used instead.
                    finishAffinity();
                } catch (Exception e) {
                    finish();
                }
                super.onBackPressed();
                overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
            }
        }
    }

    /**
     * Sets up push notifications, preferences, theme and views, and then picks the first screen
     * from the stored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Sent as the version query parameter on every request.
        appVersion = "67";

        deviceCode = "";
        // The SDK is initialised here, before login() can ask it for the device id.
        OneSignal.initWithContext(this);

        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        OneSignal.promptForPushNotifications();
        // Every later method reads and writes through these two fields, so they must exist before
        // the view choice below.
        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The stored dark_mode flag sets the app-wide night mode before the views are shown.
        if(prefs.getBoolean("dark_mode", false)){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        UiUtils.setStatusBarColor(this, R.color.login_background);
        if(prefs.getBoolean("nav_color", false)){
            UiUtils.applyNavigationBarColor(this);
        }

        // Views must be bound before any text is filled in or any show method runs below.
        bindViews();


        usernameInput.setText(prefs.getString("username", ""));
        passwordInput.setText(prefs.getString("password", ""));
        // The setup and attempt state starts empty or at zero for each new instance of the
        // activity.
        failedAttempts = 0;
        pin = "";
        confirmPin = "";
        // Quick unlock needs all four: the logged flag, a username, a password and a PIN. For
        // example, after a rejected login logged is false, so the password form shows.
        if (prefs.getBoolean("logged", false) && prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0 && prefs.getString("pin_code", "").length() > 0) {
            // With auto_login set, PIN and fingerprint are skipped and login() runs straight away
            // with the stored credentials.
            if(prefs.getBoolean("auto_login", false)){
                username = prefs.getString("username", "");
                password = prefs.getString("password", "");
                showLoginView();
                login();
            }else{
                if(prefs.getBoolean("finger", false)){
                    showFingerprintLogin();
                }else{
                    showPinLogin();
                }
            }

        } else {
            showLoginView();
        }
        // The Intercom launcher and in-app messages are hidden and the user is logged out on this
        // screen; any exception is ignored.
        try{
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
            Intercom.client() .setInAppMessageVisibility(Intercom.Visibility.GONE);
            Intercom.client().hideIntercom();
            Intercom.client().logout();
        }catch(Exception ee)
        {
        }
    }

    /**
     * Releases the fingerprint helper; when the helper was never built, the exception is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            fingerprintHelper.onDestroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * A LOGOUT extra of "1" refills both fields from prefs. When the extra is absent
     * getStringExtra returns null, and the resulting exception is swallowed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            String logout = intent.getStringExtra("LOGOUT");
            if (logout.equals("1")) {
                usernameInput.setText(prefs.getString("username", ""));
                passwordInput.setText(prefs.getString("password", ""));
            }
        }catch(Exception e)
        {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Listening starts only if a helper exists; a null helper throws, and the exception is
     * ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            Intercom.client().handlePushMessage();
        }catch(Exception ee)
        {
        }

        try {
            fingerprintHelper.startListening();
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops fingerprint listening whenever the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            fingerprintHelper.stopListening();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a new helper on each call, with this activity as listener. Any exception during the
     * build leaves fingerprintSupported false.
     */
    public void initFingerprint() {
        fingerprintSupported = false;
        try {
            fingerprintHelper = new FingerprintAuthHelper.Builder(this, this).build();
            if(fingerprintHelper.isHardwareEnable()){
                fingerprintSupported = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows only the activate container and attaches its two buttons' listeners, replacing those
     * set the last time this view was shown.
     */
    public void showActivateView() {
        loginPin.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginReset.setVisibility(View.GONE);
        loginForgot.setVisibility(View.GONE);
        loginActivate.setVisibility(View.VISIBLE);
        btnActivate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(activateUsername.getWindowToken(), 0);
                activateUsername.setError(null);
                boolean cancel = false;
                View focusView = null;
                // An empty field gets an error and focus; otherwise its text becomes username for
                // activateAccount.
                if (activateUsername.getText().length() <= 0) {
                    activateUsername.setError("Field required");
                    focusView = activateUsername;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    username = activateUsername.getText().toString();

                    activateAccount();
                }
            }
        });
        btnActivateLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });

    }

    /**
     * The helper is built before the view is shown, so onResume, which runs after onCreate, can
     * start it listening.
     */
    public void showFingerprintLogin() {
        initFingerprint();
        registerView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.VISIBLE);
        loginForgot.setVisibility(View.GONE);
        loginReset.setVisibility(View.GONE);
        loginPin.setVisibility(View.GONE);
        loginActivate.setVisibility(View.GONE);
        fingerMessage.setText("Please place your fingertip on the scanner to verify your identity");
        // With a network the offline button is hidden. Without one it appears only when the stored
        // sms_support is "1"; otherwise its visibility is left unchanged.
        if(isNetworkAvailable()){
            btnOffline.setVisibility(View.GONE);
        }else{
            if(prefs.getString("sms_support", "0").equals("1")){
                btnOffline.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the forgot container. Its buttons send the request, go back to login, or jump to the
     * reset view for a key received earlier.
     */
    public void showForgotView() {
        loginPin.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginReset.setVisibility(View.GONE);
        loginForgot.setVisibility(View.VISIBLE);
        loginActivate.setVisibility(View.GONE);
        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(forgotUsername.getWindowToken(), 0);
                forgotUsername.setError(null);
                boolean cancel = false;
                View focusView = null;
                // An empty field gets an error and focus; otherwise its text becomes username for
                // forgotPassword.
                if (forgotUsername.getText().length() <= 0) {
                    forgotUsername.setError("Field required");
                    focusView = forgotUsername;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    username = forgotUsername.getText().toString();

                    forgotPassword();
                }
            }
        });


        btnForgotLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });


        btnHaveKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showResetView();
            }
        });


    }

    /**
     * Creates a new non-cancelable dialog for each request and stores it in progressDialog,
     * replacing the reference to any earlier one.
     */
    public void showLoading() {
        if(prefs.getBoolean("dark_mode", false)){
            progressDialog = new ProgressDialog(this);
        }else{
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Shows the reset container and attaches the listeners for submitting the new password and for
     * going back to login.
     */
    public void showResetView() {
        loginPin.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginReset.setVisibility(View.VISIBLE);
        loginForgot.setVisibility(View.GONE);
        loginActivate.setVisibility(View.GONE);
        btnResetProcess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(resetKeyInput.getWindowToken(), 0);
                resetKeyInput.setError(null);
                resetPassword.setError(null);
                resetPasswordConfirm.setError(null);
                boolean cancel = false;
                View focusView = null;
                // The checks run in order and stop at the first failure: key, password,
                // confirmation, then a case-insensitive match. For example, "Abc" and "abc" pass.
                if (resetKeyInput.getText().length() <= 0) {
                    resetKeyInput.setError("Field required");
                    focusView = resetKeyInput;
                    cancel = true;
                } else if (resetPassword.getText().length() <= 0) {
                    resetPassword.setError("Field required");
                    focusView = resetPassword;
                    cancel = true;
                } else if (resetPasswordConfirm.getText().length() <= 0) {
                    resetPasswordConfirm.setError("Field required");
                    focusView = resetPasswordConfirm;
                    cancel = true;
                } else if (!resetPassword.getText().toString().toLowerCase().equals(resetPasswordConfirm.getText().toString().toLowerCase())) {
                    resetPassword.setError("Password doesn't match");
                    focusView = resetPassword;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    username = resetKeyInput.getText().toString();
                    password = resetPassword.getText().toString();
                    // resetKey feeds the code parameter and password the form string of
                    // resetPassword().
                    resetKey = resetKeyInput.getText().toString();
                    resetPassword();
                }
            }
        });

        btnResetLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });
    }

    /**
     * Shows the password form and attaches the listeners for login, forgot and register.
     */
    public void showLoginView() {
        loginPin.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginForgot.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
        loginReset.setVisibility(View.GONE);
        loginActivate.setVisibility(View.GONE);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                usernameInput.setError(null);
                passwordInput.setError(null);
                boolean cancel = false;
                View focusView = null;
                // Username is checked before password; only the first empty field gets the error
                // and focus.
                if (usernameInput.getText().length() <= 0) {
                    usernameInput.setError("Field required");
                    focusView = usernameInput;
                    cancel = true;
                } else if (passwordInput.getText().length() <= 0) {
                    passwordInput.setError("Field required");
                    focusView = passwordInput;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The typed text becomes the shared credentials that login() encodes into the
                    // request.
                    username = usernameInput.getText().toString();
                    password = passwordInput.getText().toString();
                    login();
                }
            }
        });

        btnForgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showForgotView();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRegisterView();
            }
        });
    }

    /**
     * Sets pinMode to "1" and stores operator_validate as true. The PIN pad is bound here, so
     * pinLockView exists only after this method or showPinLogin has run.
     */
    public void showPinSetup() {
        pinMode = "1";
        pinMessage.setText("Lets set a Pin");
        prefsEditor.putBoolean("operator_validate", true);
        prefsEditor.commit();
        registerView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginForgot.setVisibility(View.GONE);
        loginPin.setVisibility(View.VISIBLE);
        loginReset.setVisibility(View.GONE);
        loginActivate.setVisibility(View.GONE);
        pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        pinLockView.setVisibility(View.VISIBLE);
        indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);
        // Clearing the pad keeps digits left from an earlier view out of the first setup entry.
        pinLockView.resetPinLockView();
    }

    /**
     * Sets pinMode to "2", so a completed PIN is checked against pin_code, and binds the same pad
     * and listener as setup.
     */
    public void showPinLogin() {
        pinMode = "2";
        pinMessage.setText("Enter Pin to Login");
        registerView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginForgot.setVisibility(View.GONE);
        loginPin.setVisibility(View.VISIBLE);
        loginReset.setVisibility(View.GONE);
        loginActivate.setVisibility(View.GONE);
        pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        pinLockView.setVisibility(View.VISIBLE);
        indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);
        pinLockView.resetPinLockView();
        // With a network the offline button is hidden. Without one it appears only when the stored
        // sms_support is "1"; onComplete then sends a correct PIN to ActivityOffline.
        if(isNetworkAvailable()){
            btnOfflinePin.setVisibility(View.GONE);
        }else{
            if(prefs.getString("sms_support", "0").equals("1")){
                btnOfflinePin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the register container and attaches the listeners for submitting and for going back to
     * login.
     */
    public void showRegisterView() {
        loginPin.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        loginFinger.setVisibility(View.GONE);
        loginForgot.setVisibility(View.GONE);
        loginReset.setVisibility(View.GONE);
        registerView.setVisibility(View.VISIBLE);
        loginActivate.setVisibility(View.GONE);
        btnRegisterRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                registerUsername.setError(null);
                registerPassword.setError(null);
                registerPasswordConfirm.setError(null);
                boolean cancel = false;
                View focusView = null;
                // The checks run in order: username, password, confirmation, then a
                // case-insensitive match of the two passwords.
                if (registerUsername.getText().length() <= 0) {
                    registerUsername.setError("Field required");
                    focusView = registerUsername;
                    cancel = true;
                } else if (registerPassword.getText().length() <= 0) {
                    registerPassword.setError("Field required");
                    focusView = registerPassword;
                    cancel = true;
                } else if (registerPasswordConfirm.getText().length() <= 0) {
                    registerPasswordConfirm.setError("Field required");
                    focusView = registerPasswordConfirm;
                    cancel = true;
                } else if (!registerPassword.getText().toString().toLowerCase().equals(registerPasswordConfirm.getText().toString().toLowerCase())) {
                    registerPassword.setError("Password doesn't match");
                    focusView = registerPassword;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The typed values become the shared credentials that register() sends.
                    username = registerUsername.getText().toString();
                    password = registerPassword.getText().toString();
                    register();
                }
            }
        });

        btnRegisterLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });

    }

    /**
     * Looks up every container, field and button except the PIN pad and its dots, which
     * showPinSetup and showPinLogin bind.
     */
    public void bindViews() {
        imageFinger = (ImageView) findViewById(R.id.image_finger);
        usernameInput = (EditText) findViewById(R.id.edit_username);
        passwordInput = (EditText) findViewById(R.id.edit_password);
        registerUsername = (EditText) findViewById(R.id.edit_register_username);
        registerPassword = (EditText) findViewById(R.id.edit_register_password);
        registerPasswordConfirm = (EditText) findViewById(R.id.edit_register_password_confirm);
        forgotUsername = (EditText) findViewById(R.id.edit_forgot_username);
        resetKeyInput = (EditText) findViewById(R.id.edit_reset_key);
        resetPassword = (EditText) findViewById(R.id.edit_reset_password);
        resetPasswordConfirm = (EditText) findViewById(R.id.edit_reset_password_confirm);
        activateUsername = (EditText) findViewById(R.id.edit_activate_username);
        fingerMessage = (TextView) findViewById(R.id.finger_message);
        btnReset = (TextView) findViewById(R.id.btn_reset);
        btnForgotLogin = (TextView) findViewById(R.id.btn_forgot_login);
        btnHaveKey = (TextView) findViewById(R.id.btn_have_key);
        btnLogin = (TextView) findViewById(R.id.btn_login);
        btnForgot = (TextView) findViewById(R.id.btn_forgot);
        pinMessage = (TextView) findViewById(R.id.pin_message);
        btnRegisterLogin = (TextView) findViewById(R.id.btn_register_login);
        btnRegisterRegister = (TextView) findViewById(R.id.btn_register_register);
        btnRegister = (TextView) findViewById(R.id.btn_register);
        registerView = (LinearLayout) findViewById(R.id.register_view);
        loginForgot = (LinearLayout) findViewById(R.id.login_forgot);
        loginReset = (LinearLayout) findViewById(R.id.login_reset);
        loginActivate = (LinearLayout) findViewById(R.id.login_activate);
        loginPin = (LinearLayout) findViewById(R.id.login_pin);
        loginFinger = (LinearLayout) findViewById(R.id.login_finger);
        loginBackground = (ScrollView) findViewById(R.id.login_background);
        loginView = (LinearLayout) findViewById(R.id.login_view);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        pinMessage = (TextView) findViewById(R.id.pin_message);
        btnOffline = (TextView) findViewById(R.id.btnOffline);
        btnOfflinePin = (TextView) findViewById(R.id.btnOfflinePin);
        btnResetLogin = (TextView) findViewById(R.id.btn_reset_login);
        btnResetProcess = (TextView) findViewById(R.id.btn_reset_process);
        btnActivateLogin = (TextView) findViewById(R.id.btn_activate_login);
        btnActivate = (TextView) findViewById(R.id.btn_activate);

    }


    /**
     * Passes the text, the error flag and the current progressDialog to UiUtils.showMessageDialog.
     */
    public void showMessage(String message, Boolean error) {
        UiUtils.showMessageDialog(this, message, error, progressDialog);
    }




}
