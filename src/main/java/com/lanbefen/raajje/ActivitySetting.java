/*
 * Settings screen that loads stored preferences from the "RECHARGE" SharedPreferences file into a
 * set of switches. Local choices are written straight back through one shared editor, and account
 * changes are sent to a backend over Volley. onCreate restores the switch states before it
 * attaches any listeners, so restoring them does not trigger writes or requests. Dialogs collect
 * names, passwords and PINs. Network updates open a progress dialog through showLoading, and each
 * response handler dismisses it and reads a JSON array of status/valid/message objects. A
 * successful password or SMS PIN change ends in logout, which clears the stored credentials and
 * opens the login screen.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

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
import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySetting extends AppCompatActivity implements FahListener {

    /**
     * The first five switches mirror boolean preferences that are changed locally. The last three
     * mirror "0"/"1" string preferences, and toggling any of those three sends a request to the
     * backend.
     */
    SwitchCompat navTabsSwitch, fingerSwitch, autoLoginSwitch, navColorSwitch, darkModeSwitch, offlineSwitch, notificationSwitch, pushNotificationSwitch;

    private Toolbar toolbar;
    private View contentView;
    private DrawerLayout drawerLayout;
    /**
     * Opened in onCreate. Every method that reads or writes settings assumes onCreate has already
     * run.
     */
    public SharedPreferences preferences;
    /**
     * One editor is shared by every listener and callback. Each write is followed by commit(),
     * which saves synchronously before the next step runs.
     */
    SharedPreferences.Editor editor;
    InputMethodManager inputMethodManager;
    /**
     * Null until the first showLoading call. Each showLoading replaces it, and the network
     * callbacks dismiss whichever dialog it holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Set by initFingerprint. It decides whether the fingerprint row is shown and given a
     * listener.
     */
    boolean fingerprintAvailable;
    LinearLayout fingerLayout;
    private FingerprintAuthHelper fingerprintHelper;

    /**
     * Shows a long toast built from the toast_icon_text layout, with a close icon on a red card.
     * The toggle requests report through these toasts, while name, password and PIN changes use
     * the showMessage dialog instead.
     */
    private void showErrorToast(String errorMessage) {
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        View view = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        ((TextView) view.findViewById(R.id.message)).setText(errorMessage);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_close);
        ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.red_600));
        toast.setView(view);
        toast.show();
    }

    /**
     * Green counterpart of showErrorToast. It uses the done icon and shows the server's success
     * message for the toggle requests.
     */
    private void showSuccessToast(String successMessage) {
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        View view = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        ((TextView) view.findViewById(R.id.message)).setText(successMessage);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
        ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.green_500));
        toast.setView(view);
        toast.show();
    }

    /**
     * The whole string must be one or more digits. "0042" gives true, while "12a4" and "" give
     * false. A null argument would throw, because matches is called on it directly.
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\d+");
    }

    // Builds the fingerprint helper and records whether fingerprint auth can be used
    public void initFingerprint() {
        // Starts false, so any failure below leaves fingerprint support off.
        fingerprintAvailable = false;
        // Any exception from building or querying the helper is swallowed. The flag then stays
        // false and onCreate hides the fingerprint row.
        try {
            // This activity is passed both as the context and as the FahListener that receives the
            // helper's callbacks.
            fingerprintHelper = new FingerprintAuthHelper.Builder(this, this).build();
            fingerprintAvailable = fingerprintHelper.isHardwareEnable();
        } catch (Exception e) {

        }
    }

    /**
     * Required by FahListener. Nothing in this activity starts fingerprint listening, so both
     * callbacks are left empty.
     */
    @Override
    public void onFingerprintStatus(boolean withFingerprint, int errorCode, CharSequence errorMessage) { }

    @Override
    public void onFingerprintListening(boolean listening, long timeLeft) { }

    /**
     * Delegates to UiUtils and passes the current progressDialog along with the message and its
     * error flag.
     */
    public void showMessage(String message, Boolean isError) {
        UiUtils.showMessageDialog(ActivitySetting.this, message, isError, progressDialog);
    }

    /**
     * Blanks the stored password, hash, balance and bank account. It also turns off both "logged"
     * and "auto_login", so the login screen will not sign back in automatically.
     */
    public void logout() {
        editor.putString("password", "");
        editor.putString("hash", "");
        editor.putString("balance", "");
        editor.putString("bank_account", "");
        editor.putBoolean("logged", false);
        editor.putBoolean("auto_login", false);
        // Committed before the login screen is started, so the cleared values are already saved
        // when it reads them.
        editor.commit();
        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
        // The LOGOUT extra lets ActivityLogin tell this arrival apart from a normal launch.
        intent.putExtra("LOGOUT", "1");
        startActivity(intent);
        finish();
        // The transition is overridden right after finish so the slide animation replaces the
        // default one.
        overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
    }

    /**
     * Collects a BML account name. An empty field sends nothing; any other text is sent through
     * updateBmlName with the mib flag off.
     */
    public void showBmlNameDialog() {
        final Dialog dialog = new Dialog(this);

        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bml);
        // The transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The width is 90% of the screen width, truncated to an int. For example, 1080 px gives
        // 972 px, and the height wraps the content.
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;

        final EditText text = dialog.findViewById(R.id.txt_bml_name);
        ImageButton btn_close = dialog.findViewById(R.id.bt_close);
        // Close and cancel behave the same way: they dismiss the dialog and hide the keyboard
        // without sending anything.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_cancel = dialog.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_bml = dialog.findViewById(R.id.bt_bml_update);
        btn_bml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden with the field's own window token, because hideKeyboard
                // only acts on whatever view the activity currently has focused.
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                // Only non-empty input starts the loading dialog and the request. The dialog is
                // dismissed in either case.
                if (text.getText().toString().length() > 0) {
                    showLoading();
                    // FALSE makes updateBmlName add mib=0 to the URL.
                    updateBmlName(text.getText().toString(), Boolean.FALSE);
                }
                dialog.dismiss();
                hideKeyboard();
            }
        });
        // The computed size is applied after show(), once the dialog's window is displayed.
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Reuses the dialog_bml layout and its field and button ids for the MIB account name. Only the
     * title differs, and the request carries mib=1.
     */
    public void showMibNameDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bml);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;

        final EditText text = dialog.findViewById(R.id.txt_bml_name);
        TextView textTitle = dialog.findViewById(R.id.title);
        // The shared layout's title is replaced so the reused dialog reads as the MIB version.
        textTitle.setText("MIB Account Name");
        ImageButton btn_close = dialog.findViewById(R.id.bt_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_cancel = dialog.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_bml = dialog.findViewById(R.id.bt_bml_update);
        btn_bml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                if (text.getText().toString().length() > 0) {
                    showLoading();
                    // TRUE makes updateBmlName add mib=1 to the same endpoint the BML dialog uses.
                    updateBmlName(text.getText().toString(), Boolean.TRUE);
                }
                dialog.dismiss();
                hideKeyboard();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Collects the current and new passwords. The only local check is that neither is blank;
     * whether the current password is correct is left to the server in updatePassword.
     */
    public void showPasswordDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_password);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;

        final EditText text = dialog.findViewById(R.id.user_password);
        final EditText newText = dialog.findViewById(R.id.user_password_new);
        ImageButton btn_close = dialog.findViewById(R.id.bt_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_cancel = dialog.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_update = dialog.findViewById(R.id.bt_password_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                // Earlier error markers are cleared first, so that only the field failing this
                // attempt shows one.
                text.setError(null);
                newText.setError(null);
                // The current password is checked first, so when both fields are blank only the
                // first is flagged and focused.
                if (text.getText().toString().length() < 1) {
                    text.setError("Password cannot be blank");
                    text.requestFocus();
                } else if (newText.getText().toString().length() < 1) {
                    newText.setError("Password cannot be blank");
                    newText.requestFocus();
                } else {
                    // The dialog closes before the request starts. updatePassword opens its own
                    // loading dialog.
                    dialog.dismiss();
                    hideKeyboard();
                    updatePassword(text.getText().toString(), newText.getText().toString());
                }
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Changes the local 4-digit PIN without any network call. The entered current PIN must match
     * the stored "pin_code", and the new one must be exactly four digits.
     */
    public void showPinCodeDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pincode);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;

        final EditText text = dialog.findViewById(R.id.user_password);
        final EditText newText = dialog.findViewById(R.id.user_password_new);
        ImageButton btn_close = dialog.findViewById(R.id.bt_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_cancel = dialog.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_update = dialog.findViewById(R.id.bt_password_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                text.setError(null);
                newText.setError(null);
                if (text.getText().toString().length() < 1) {
                    text.setError("Pin Code cannot be blank");
                    text.requestFocus();
                } else if (newText.getText().toString().length() < 1) {
                    newText.setError("Pin Code cannot be blank");
                    newText.requestFocus();
                } else if (!text.getText().toString().equals(preferences.getString("pin_code", ""))) {
                    text.setError("Invalid Pin Code");
                    text.requestFocus();
                } else if (!isNumeric(newText.getText().toString()) || newText.getText().toString().length() != 4) {
                    dialog.dismiss();
                    hideKeyboard();
                    showMessage("Failed to update Pin Code", Boolean.TRUE);
                } else {
                    dialog.dismiss();
                    hideKeyboard();
                    // The new PIN is saved only in preferences and committed immediately.
                    editor.putString("pin_code", newText.getText().toString());
                    editor.commit();
                    showMessage("Pin Code has been updated", Boolean.FALSE);
                }
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Back always returns to ActivityMain with NAVIGATION set to "1" and closes this screen,
     * instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.putExtra("NAVIGATION", "1");
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The same "RECHARGE" file holds the theme flags, the switch states, the credentials and
        // the PIN that the rest of this class reads.
        preferences = getSharedPreferences("RECHARGE", MODE_PRIVATE);
        editor = preferences.edit();

        // The night mode is set from the stored flag on every creation. A light status bar is
        // requested only in light mode.
        if (preferences.getBoolean("dark_mode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            UiUtils.setLightStatusBar(this);
        }
        UiUtils.setStatusBarColor(this, R.color.cardLight);

        // The navigation bar colour is applied only when "nav_color" is on. Toggling that switch
        // just stores the flag, so the change shows on the next creation.
        if (preferences.getBoolean("nav_color", false)) {
            UiUtils.applyNavigationBarColor(this);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar was just set from the toolbar, so getSupportActionBar returns it here.
        // Its home button is handled in onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerLayout = findViewById(R.id.drawer_layout);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        navTabsSwitch = findViewById(R.id.btnSettingNav);
        fingerSwitch = findViewById(R.id.btnSettingFinger);
        autoLoginSwitch = findViewById(R.id.btnSettingAuto);
        navColorSwitch = findViewById(R.id.btnSettingNavBar);
        darkModeSwitch = findViewById(R.id.btnSettingTheme);
        fingerLayout = findViewById(R.id.viewSettingFinger);
        offlineSwitch = findViewById(R.id.offline_status);
        notificationSwitch = findViewById(R.id.notification_status);
        pushNotificationSwitch = findViewById(R.id.push_notification_status);

        LinearLayout setting_bmlName = findViewById(R.id.setting_bmlName);
        LinearLayout setting_mibName = findViewById(R.id.setting_mibName);
        LinearLayout setting_smsPin = findViewById(R.id.setting_smsPin);
        LinearLayout setting_password = findViewById(R.id.setting_password);
        LinearLayout setting_pincode = findViewById(R.id.setting_pincode);


        // Switch states are restored before any listener is attached. setChecked therefore cannot
        // write preferences or start the toggle requests at this point.
        loadSwitchStates();
        setting_bmlName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBmlNameDialog();
            }
        });
        setting_mibName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMibNameDialog();
            }
        });
        setting_smsPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSmsPinDialog();
            }
        });
        setting_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog();
            }
        });
        setting_pincode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPinCodeDialog();
            }
        });
        // Stores "nav_tabs" as the switch's new state. The early return keeps the false and true
        // writes apart.
        navTabsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    editor.putBoolean("nav_tabs", false);
                    editor.commit();
                    return;
                }
                editor.putBoolean("nav_tabs", true);
                editor.commit();
            }
        });
        // Stores "auto_login" and then reapplies the rule in updateFingerSwitch. Turning auto
        // login on unchecks the fingerprint switch, which through its own listener also stores
        // "finger" as false.
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    editor.putBoolean("auto_login", false);
                    editor.commit();
                } else {
                    editor.putBoolean("auto_login", true);
                    editor.commit();
                }
                updateFingerSwitch();
            }
        });
        navColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    editor.putBoolean("nav_color", false);
                    editor.commit();
                } else {
                    editor.putBoolean("nav_color", true);
                    editor.commit();
                }
            }
        });
        // Stores the theme flag, then disables the switch so a second toggle cannot fire before
        // the activity closes. It then reopens ActivityMain with THEME_SWITCH so the new mode is
        // applied there.
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    editor.putBoolean("dark_mode", false);
                    editor.commit();
                } else {
                    editor.putBoolean("dark_mode", true);
                    editor.commit();
                }
                darkModeSwitch.setEnabled(false);
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                intent.putExtra("THEME_SWITCH", "1");
                startActivity(intent);
                finish();
            }
        });

        // Each toggle calls updateSmsStatus with "1" or "0". The switch is not reverted here;
        // "sms_support" changes only when the server answers with status 1.
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    updateSmsStatus("0");
                    return;
                }
                updateSmsStatus("1");

            }
        });

        // Each toggle calls updateSmsNotification with "1" or "0". "notification_support" is
        // stored only on a status 1 response.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    updateSmsNotification("0");
                    return;
                }
                updateSmsNotification("1");

            }
        });

        // Each toggle calls updatePushNotification with "1" or "0". "push_notification_support" is
        // stored only on a status 1 response.
        pushNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    updatePushNotification("0");
                    return;
                }
                updatePushNotification("1");

            }
        });

        setTitle("Settings");

        // Availability has to be known before deciding whether to wire the fingerprint switch or
        // hide its row.
        initFingerprint();
        if (fingerprintAvailable) {
            // Stores "finger" to match the switch. This listener also receives the uncheck made by
            // updateFingerSwitch after onCreate.
            fingerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked) {
                        editor.putBoolean("finger", false);
                        editor.commit();
                        return;
                    }
                    editor.putBoolean("finger", true);
                    editor.commit();
                }
            });
        } else {
            // Without fingerprint hardware the whole row is hidden, but its switch still receives
            // the state restored from preferences.
            fingerLayout.setVisibility(View.GONE);
        }

        contentView = findViewById(android.R.id.content);
        // The chat launcher is hidden on this screen. Any exception from the Intercom client is
        // ignored so the settings screen still opens.
        try {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The toolbar's up arrow is routed through onBackPressed, so both paths lead to the same
     * ActivityMain navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Collects the SMS PIN in the dialog_sms layout, which reuses the txt_bml_name and
     * bt_bml_update ids. Valid input is 4 to 8 characters, and any characters are allowed.
     */
    public void showSmsPinDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;

        final EditText text = dialog.findViewById(R.id.txt_bml_name);
        ImageButton btn_close = dialog.findViewById(R.id.bt_close);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_cancel = dialog.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                hideKeyboard();
            }
        });
        Button btn_bml = dialog.findViewById(R.id.bt_bml_update);
        btn_bml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                text.setError(null);
                // For example, "abc" is flagged as too short and "123456789" as too long. Both
                // keep the dialog open with the field focused.
                if (text.getText().toString().length() < 4) {
                    text.setError("Minimum 4 Characters");
                    text.requestFocus();
                } else if (text.getText().toString().length() > 8) {
                    text.setError("Maximum 8 Characters");
                    text.requestFocus();
                } else if (text.getText().toString().length() > 0) {
                    // At this point the length is between 4 and 8. The loading dialog is opened
                    // here because updateSmsPin does not open one itself.
                    showLoading();
                    updateSmsPin(text.getText().toString());
                    dialog.dismiss();
                    hideKeyboard();
                }
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    // Fingerprint login is disabled while auto login is on
    public void updateFingerSwitch() {
        // While auto login is stored as on, the fingerprint switch is unchecked and made
        // unclickable, so the two options cannot both be active.
        if (preferences.getBoolean("auto_login", false)) {
            fingerSwitch.setChecked(false);
            fingerSwitch.setClickable(false);
            return;
        }
        // With auto login off, the switch becomes clickable again, but its checked state is left
        // as it was.
        fingerSwitch.setClickable(true);
    }

    /**
     * Acts only when some view in the activity has focus; otherwise nothing happens.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Creates a new non-cancelable progress dialog and stores it in progressDialog. The network
     * callbacks dismiss it, and both branches currently build it the same way.
     */
    public void showLoading() {
        if (preferences.getBoolean("dark_mode", false)) {
            progressDialog = new ProgressDialog(this);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Restores each switch from preferences. The defaults are off for auto login, nav colour and
     * dark mode, and on for nav tabs and fingerprint.
     */
    public void loadSwitchStates() {

        if (preferences.getBoolean("auto_login", false)) {
            autoLoginSwitch.setChecked(true);
        } else {
            autoLoginSwitch.setChecked(false);
        }

        if (preferences.getBoolean("nav_tabs", true)) {
            navTabsSwitch.setChecked(true);
        } else {
            navTabsSwitch.setChecked(false);
        }

        if (preferences.getBoolean("finger", true)) {
            fingerSwitch.setChecked(true);
        } else {
            fingerSwitch.setChecked(false);
        }

        if (preferences.getBoolean("nav_color", false)) {
            navColorSwitch.setChecked(true);
        } else {
            navColorSwitch.setChecked(false);
        }

        if (preferences.getBoolean("dark_mode", false)) {
            darkModeSwitch.setChecked(true);
        } else {
            darkModeSwitch.setChecked(false);
        }


        // The three server-backed settings are stored as strings. Only "1" counts as on, so a
        // missing value or "0" leaves the switch off.
        if (preferences.getString("sms_support", "0").equals("1")) {
            offlineSwitch.setChecked(true);
        } else {
            offlineSwitch.setChecked(false);
        }

        if (preferences.getString("notification_support", "0").equals("1")) {
            notificationSwitch.setChecked(true);
        } else {
            notificationSwitch.setChecked(false);
        }

        if (preferences.getString("push_notification_support", "0").equals("1")) {
            pushNotificationSwitch.setChecked(true);
        } else {
            pushNotificationSwitch.setChecked(false);
        }

        // Runs last so the auto-login rule overrides the "finger" state restored just above.
        updateFingerSwitch();
    }

    /**
     * Sends the account name to the bml endpoint, with mib selecting the BML or MIB variant. The
     * caller must open the loading dialog first, because this method dismisses progressDialog
     * without creating one.
     */
    public void updateBmlName(String bmlName, Boolean isMib) {

        // Each value is form-encoded before being appended. For example, a name "A B&C" becomes
        // "A+B%26C", so it cannot break the query string.
        String URL = "https://backend.example/api/bml/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", "")) + "&bml_name=" + URLEncoder.encode(bmlName) + (isMib ? "&mib=1" : "&mib=0");

        final Request<JSONArray> jsonArrReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Dismissal sits in a try block so that a missing dialog or a window that
                        // is already gone does not stop the response from being handled.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        // Every element of the array is handled. An element whose status is not 1
                        // is skipped, and one missing a field is dropped by the catch below.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                // status 1 means the request was processed. valid then picks the
                                // success or error style for the server's message.
                                if (obj.getInt("status") == 1) {
                                    if (obj.getInt("valid") == 1) {
                                        showMessage(obj.getString("message"), Boolean.FALSE);
                                    } else {
                                        showMessage(obj.getString("message"), Boolean.TRUE);
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                // Network failures and non-array replies end here, with a fixed error message
                // after the loading dialog is dismissed.
                showMessage("Failed to update your BML Account name!", Boolean.TRUE);
            }
        });

        // The Volley policy arguments are the initial timeout in ms, the maximum retries and the
        // backoff multiplier: 0, 1 and 1.0 here.
        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // Queued on the app-wide request queue. The listeners run later on the main thread, after
        // this method has returned.
        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }

    /**
     * Opens the loading dialog and sends the SMS notification flag. The local
     * "notification_support" value follows the server only when it replies with status 1.
     */
    public void updateSmsNotification(final String status) {

        showLoading();
        String URL = "https://backend.example/api/sms_notification/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", "")) + "&sms_status=" + URLEncoder.encode(status);

        final Request<JSONArray> jsonArrReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                if (obj.getInt("status") == 1) {
                                    // The requested value is saved whether valid is 1 or not;
                                    // valid only chooses between the success and error toast.
                                    editor.putString("notification_support", status);
                                    editor.commit();
                                    if (obj.getInt("valid") == 1) {
                                        showSuccessToast(obj.getString("message"));
                                    } else {
                                        showErrorToast(obj.getString("message"));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showErrorToast("Failed to update your SMS Notification setting!");
            }
        });

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }

    /**
     * Sends the current and new passwords in a form body, while hash and username go in the URL. A
     * valid change logs the user out so they sign in again with the new password.
     */
    public void updatePassword(String password, String newPassword) {

        showLoading();
        String URL = "https://backend.example/api/password/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", ""));

        // The body is built as a form-encoded string, for example "password=a%26b&password_new=c",
        // so the passwords stay out of the URL.
        final Request<JSONArray> jsonArrReq = new FormRequest(URL, "password=" + URLEncoder.encode(password) + "&password_new=" + URLEncoder.encode(newPassword),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                if (obj.getInt("status") == 1) {
                                    if (obj.getInt("valid") == 1) {
                                        showMessage(obj.getString("message"), Boolean.FALSE);
                                        // The message is shown first, then logout clears the
                                        // credentials and moves to the login screen.
                                        logout();
                                    } else {
                                        showMessage(obj.getString("message"), Boolean.TRUE);
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showMessage("Failed to update your Password!", Boolean.TRUE);
            }
        });

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }

    /**
     * Opens the loading dialog and sends the push notification flag as sms_status to the
     * push_notification endpoint. On status 1 the value is stored locally.
     */
    public void updatePushNotification(final String status) {

        showLoading();
        String URL = "https://backend.example/api/push_notification/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", "")) + "&sms_status=" + URLEncoder.encode(status);

        final Request<JSONArray> jsonArrReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                if (obj.getInt("status") == 1) {
                                    editor.putString("push_notification_support", status);
                                    editor.commit();

                                    // Reads back the value just written and rewrites it as exactly
                                    // "1" or "0", so any status other than "1" is stored as "0".
                                    if (preferences.getString("push_notification_support", "0").equals("1")) {
                                        editor.putString("push_notification_support", "1");
                                        editor.commit();
                                    } else {
                                        editor.putString("push_notification_support", "0");
                                        editor.commit();
                                    }
                                    if (obj.getInt("valid") == 1) {
                                        showSuccessToast(obj.getString("message"));
                                    } else {
                                        showErrorToast(obj.getString("message"));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showErrorToast("Failed to update your SMS Notification setting!");
            }
        });

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }

    /**
     * Sends the SMS PIN in a form body to the sms endpoint. It relies on the dialog having called
     * showLoading, and a valid change ends in logout.
     */
    public void updateSmsPin(String smsPin) {

        String URL = "https://backend.example/api/sms/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", ""));

        final Request<JSONArray> jsonArrReq = new FormRequest(URL, "sms_pin=" + URLEncoder.encode(smsPin),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                if (obj.getInt("status") == 1) {
                                    if (obj.getInt("valid") == 1) {
                                        showMessage(obj.getString("message"), Boolean.FALSE);
                                        // As with the password change, a valid result is followed
                                        // by logout, which forces a fresh sign-in.
                                        logout();
                                    } else {
                                        showMessage(obj.getString("message"), Boolean.TRUE);
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showErrorToast("Failed to update your SMS Pin Code!");
            }
        });

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }

    /**
     * Opens the loading dialog and sends the offline SMS flag. "sms_support" is updated only when
     * the server answers with status 1.
     */
    public void updateSmsStatus(final String status) {

        showLoading();
        String URL = "https://backend.example/api/sms_status/?hash=" + URLEncoder.encode(preferences.getString("hash", "")) + "&username=" + URLEncoder.encode(preferences.getString("username", "")) + "&sms_status=" + URLEncoder.encode(status);

        final Request<JSONArray> jsonArrReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                if (obj.getInt("status") == 1) {
                                    // The requested status is stored before the message is shown,
                                    // whichever toast valid selects.
                                    editor.putString("sms_support", status);
                                    editor.commit();
                                    if (obj.getInt("valid") == 1) {
                                        showSuccessToast(obj.getString("message"));
                                    } else {
                                        showErrorToast(obj.getString("message"));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                // Network failure leaves "sms_support" unchanged, even though the switch stays
                // where the user moved it.
                showErrorToast("Failed to update your settings!");
            }
        });

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonArrReq);
    }
}
