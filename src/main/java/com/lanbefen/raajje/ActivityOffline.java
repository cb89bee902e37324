/*
 * Screen that sends a Raastas or Reload recharge as an SMS instead of over the network. The user
 * enters a number (typed, or picked from contacts and returned through onActivityResult), an
 * amount and a PIN, and picks a type with the two radios. updatePreview reruns on every amount
 * edit and radio click. The process button validates the fields, showConfirmDialog asks the user
 * to confirm, and confirmRecharge then calls sendRechargeSms, which builds the text, hashes and
 * encodes it when credentials are stored, and opens the SMS app with the text filled in. bindViews
 * must run in onCreate before any listener can fire, because every listener reads the bound view
 * fields.
 */
package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanbefen.raajje.codec.MessageCodec;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityOffline extends AppCompatActivity {

    /**
     * Opened in onCreate on the "RECHARGE" file and read for dark_mode, nav_color, username and
     * password.
     */
    public SharedPreferences prefs;

    InputMethodManager inputManager;
    ProgressDialog progressDialog;
    LinearLayout gstLayout;

    EditText amountInput, numberInput, pinInput;
    TextView receiveText, processButton, contactLink;
    ImageView contactButton, calculateButton;
    /**
     * Double-back-to-exit flag: "0" means there was no recent back press, and "1" holds for five
     * seconds after the first press.
     */
    String exitState = "0";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    RadioButton raastasRadio, reloadRadio;

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, two digits per byte, so the
     * result has 32 characters. The bytes come from getBytes(), so they follow the platform
     * default charset.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending, and the loop pads
                // short values, so byte 0x0A gives "a" and then "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when the MD5 algorithm is unavailable, and the caller then hashes with an
        // empty string.
        return "";
    }

    /**
     * Runs from the confirm dialog's PROCESS button.
     */
    private void confirmRecharge() {
        sendRechargeSms();
    }

    /**
     * Updates the amount preview. An empty amount hides the preview row. Otherwise the row shows
     * the amount minus 5.660377 percent, or a range message for the selected type.
     */
    public void updatePreview() {
        if (amountInput.getText().length() == 0) {
            gstLayout.setVisibility(View.GONE);
        } else {
            // A non-numeric amount, or one too large for int, makes parseInt throw here, and the
            // catch leaves the previous text in place.
            try {
                // Two decimals are shown. For example, 100 gives 100 - 5.660377 = 94.339623, which
                // displays as "You will receive 94.34 MVR".
                receiveText.setText("You will receive " + String.format("%.2f", (Integer.parseInt(amountInput.getText().toString()) - Integer.parseInt(amountInput.getText().toString()) * 5.660377 / 100.0)) + " MVR");
                // The range messages replace the preview text written just above, so an
                // out-of-range amount shows only its limit: 8 to 1000 for Reload, 11 to 1000 for
                // Raastas.
                if (reloadRadio.isChecked()) {
                    if (Integer.parseInt(amountInput.getText().toString()) < 8) {
                        receiveText.setText("Minimum Reload amount is 8 MVR");
                    } else if (Integer.parseInt(amountInput.getText().toString()) > 1000) {
                        receiveText.setText("Maximum Reload amount is 1000 MVR");
                    }
                } else if (raastasRadio.isChecked()) {
                    if (Integer.parseInt(amountInput.getText().toString()) < 11) {
                        receiveText.setText("Minimum Raastas amount is 11 MVR");
                    } else if (Integer.parseInt(amountInput.getText().toString()) > 1000) {
                        receiveText.setText("Maximum Raastas amount is 1000 MVR");
                    }
                }
            } catch (Exception ignored) {}

            gstLayout.setVisibility(View.VISIBLE);
            // The row stays hidden until a type is chosen, even if an amount is already entered.
            if (!(reloadRadio.isChecked() || raastasRadio.isChecked())) {
                gstLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a custom confirmation dialog from dialog_light. Only its PROCESS button goes on to
     * sendRechargeSms, while the close and cancel buttons just dismiss it.
     */
    public void showConfirmDialog() {
        // Hides the keyboard so it doesn't cover the dialog.
        inputManager.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);

        final Dialog dialog = new Dialog(ActivityOffline.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 90 percent of the screen width. These attributes are applied only after
        // show() at the end of the method.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("Process Recharge");

        Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
        bt_follow.setText("PROCESS");

        // The content text is set only when a type is checked. The process button's validation
        // only opens this dialog after one is.
        if (raastasRadio.isChecked()) {
            TextView content = (TextView) dialog.findViewById(R.id.content);
            content.setText("Are you sure you want to Raastas\n" + amountInput.getText().toString() + " MVR to "+ numberInput.getText().toString() +"?\n\n"+"Carrier SMS charges may apply.");
        } else if(reloadRadio.isChecked()) {
            TextView content = (TextView) dialog.findViewById(R.id.content);
            content.setText("Are you sure you want to Reload\n" + amountInput.getText().toString() + " MVR to "+ numberInput.getText().toString() +"?\n\n"+"Carrier SMS charges may apply.");
        }

        ImageButton bt_close = (ImageButton) dialog.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The recharge runs first and the dialog is dismissed afterwards, whether or not the SMS
        // app opens.
        bt_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRecharge();
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds the recharge SMS and opens the messaging app with it filled in. The user still has to
     * press send there.
     */
    public void sendRechargeSms() {
        Calendar calendar = Calendar.getInstance();
        // 24-hour time of the request. It is appended only in the credential branch.
        SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm:ss");
        String currentTime = mdformat.format(calendar.getTime());

        String smsTxt;
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String userpin = pinInput.getText().toString();
        // The number and amount are wrapped in spaces so the type keyword can be added in front.
        // For example, number 1234567 and amount 50 become "RELOAD 1234567 50 ".
        smsTxt = " " + numberInput.getText().toString() + " " + amountInput.getText().toString() + " ";

        if (raastasRadio.isChecked()) {
            smsTxt = "RAASTAS" + smsTxt;
        } else if(reloadRadio.isChecked()) {
            smsTxt = "RELOAD" + smsTxt;
        }

        Boolean error = false;
        // With stored credentials, the PIN is never placed in the text directly; it goes only into
        // the hash. Without them, the PIN is appended in plain form at the end.
        if (username.length() > 0 && password.length() > 0) {
            username = username.toLowerCase();
            // Only the password is lowercased here; the PIN is used as typed. For example,
            // username "ABC", password "Pw" and PIN "1234" give "abc/" followed by
            // md5("abcpw1234").
            String usernameHASH = username + "/" + md5(username + password.toLowerCase() + userpin);
            smsTxt += usernameHASH + ">" + currentTime;
            // The text passes through three steps in this order: MessageCodec.encrypt, then
            // MessageCodec.encode, then URL encoding. Any exception marks the request as failed,
            // and no SMS is composed.
            try {
                MessageCodec encoder = new MessageCodec();
                String encodedSmsTxt = encoder.encrypt(smsTxt);
                encodedSmsTxt = MessageCodec.encode(encodedSmsTxt);
                smsTxt = URLEncoder.encode(encodedSmsTxt);
            } catch (Exception ignored) {
                error = true;
            }
        } else {
            // Example of the plain form: "RELOAD 1234567 50 1234".
            smsTxt += userpin;
        }
        if (error) {
            showMessage("Your request was not sent!", true);
        } else {
            showMessage("Your request has been sent!", false);
            // Opens the SMS app addressed to the fixed number, with the built text as the body.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + "9955770"));
            intent.putExtra("sms_body", smsTxt);
            startActivity(intent);
            // The fields are cleared only after the text has been built from them, so this must
            // stay below that step.
            numberInput.setText("");
            pinInput.setText("");
            amountInput.setText("");
        }
    }

    /**
     * Binds all view fields from activity_offline. Every listener and updatePreview depend on
     * these fields being set.
     */
    public void bindViews() {
        gstLayout = (LinearLayout) findViewById(R.id.gst_view);
        amountInput = (EditText) findViewById(R.id.rrb_amount);
        numberInput = (EditText) findViewById(R.id.rrb_number);
        pinInput = (EditText) findViewById(R.id.rrb_pin);
        receiveText = (TextView) findViewById(R.id.rrb_amount_receive);
        processButton = (TextView) findViewById(R.id.btn_rrb_process);
        contactLink = (TextView) findViewById(R.id.btn_rrb_contact);
        raastasRadio = (RadioButton) findViewById(R.id.radioRaastas);
        reloadRadio = (RadioButton) findViewById(R.id.radioReload);

        contactButton = (ImageView) findViewById(R.id.btn_recharge_contact);
        calculateButton = (ImageView) findViewById(R.id.btn_recharge_calculate);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request code 2 matches the two contact-picker launches in onCreate.
        switch (reqCode) {
            case (2):
                if (resultCode == Activity.RESULT_OK) {

                    // The query asks only for the phone number and display name, and reads the
                    // first row.
                    Uri contactData = data.getData();
                    String[] columns = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
                    Cursor c =  getContentResolver().query(contactData, columns,null,null,null);
                    c.moveToFirst();
                    String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    c.close();
                    // Strips everything but digits. For example, "12 3456-7890" becomes
                    // "1234567890", and the trimming step below then keeps "4567890".
                    String filteredNumber = number.replaceAll("[^\\d]", "");
                    // Keep only the last 7 digits of longer numbers
                    if (filteredNumber.length() != 7 && filteredNumber.length() > 7) {
                        filteredNumber = filteredNumber.substring(filteredNumber.length() - 7);
                    }
                    numberInput.setText(filteredNumber);
                    // Moves focus to the amount, the next field to fill.
                    amountInput.requestFocus();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the first press, the method only arms the flag and shows a hint. A second press
        // within five seconds closes the app.
        if (exitState=="0") {
            exitState = "1";
            Toast.makeText(getApplicationContext(), "Press again to exit!", Toast.LENGTH_SHORT).show();
            // A 5000 ms timer with a 1000 ms tick. Nothing happens on a tick; when the timer
            // finishes, the first press no longer counts.
            CountDownTimer counter = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(final long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    exitState = "0";
                }
            };
            counter.start();

        } else {
            // finishAffinity closes the whole task stack, and finish() is the fallback if that
            // throws.
            try {
                finishAffinity();
            } catch (Exception e) {
                finish();
            }
            super.onBackPressed();
            overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);

        // The night mode is set globally for the app. The light status bar is used only with the
        // light theme.
        Boolean isDarkTheme = prefs.getBoolean("dark_mode", false);
        if (isDarkTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            UiUtils.setLightStatusBar(this);
        }
        UiUtils.setStatusBarColor(this, R.color.cardLight);

        if (prefs.getBoolean("nav_color", false)) {
            UiUtils.applyNavigationBarColor(this);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setTitle("Offline Recharge");

        bindViews();

        // Opens the contacts picker filtered to phone entries. The result comes back in
        // onActivityResult under code 2, and any failure to launch is ignored.
        contactLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse ("content://contacts");
                    Intent intent = new Intent (Intent.ACTION_PICK, uri);
                    intent.setType (ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult (intent, 2);
                } catch (Exception ignored) {}
            }
        });

        // A second control for the same picker, with the same request code.
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse ("content://contacts");
                    Intent intent = new Intent (Intent.ACTION_PICK, uri);
                    intent.setType (ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult (intent, 2);
                } catch (Exception ignored) {}
            }
        });

        // Does nothing unless a type is selected. A non-numeric or empty amount throws, and the
        // error is ignored.
        calculateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (raastasRadio.isChecked() || reloadRadio.isChecked()) {
                        // Raise the amount so that what remains after the deduction covers the entered amount
                        Integer oldAmount = Integer.parseInt(amountInput.getText().toString());
                        // Adds 5.660377 percent and rounds up. For example, 100 becomes
                        // ceil(105.660377) = 106, and 8 becomes ceil(8.45283) = 9.
                        Long amount = Math.round(Math.ceil(Integer.parseInt(amountInput.getText().toString()) + Integer.parseInt(amountInput.getText().toString()) * 5.660377 / 100.0));
                        // Rounding can still leave the net amount short, so this check adds one
                        // more. For 106, 106 - 5.99999962 = 100.00000038, which is not below 100,
                        // so 106 stays.
                        if ((amount - amount * 5.660377 / 100) < oldAmount) {
                            amount += 1;
                        }
                        amountInput.setText(amount+"");
                    }
                } catch (Exception ignored) {}
            }
        });

        // Checks run in a fixed order, and only the first failure is reported and focused. If all
        // pass, the confirm dialog opens.
        processButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean cancel = false;
                View focusView = null;
                numberInput.setError(null);
                amountInput.setError(null);
                // The number must be exactly 7 characters.
                if (numberInput.getText().toString().length() < 7 || numberInput.getText().toString().length() > 7) {
                    numberInput.setError("Invalid mobile number");
                    focusView = numberInput;
                    cancel = true;
                } else if (amountInput.getText().toString().length() <= 0) {
                    amountInput.setError("Enter a valid amount");
                    focusView = amountInput;
                    cancel = true;
                } else if (pinInput.getText().toString().length() < 4) {
                    pinInput.setError("Minimum 4 Characters");
                    focusView = pinInput;
                    cancel = true;
                } else if (pinInput.getText().toString().length() > 8) {
                    pinInput.setError("Maximum 8 Characters");
                    focusView = pinInput;
                    cancel = true;
                } else if (raastasRadio.isChecked() && Double.parseDouble(amountInput.getText().toString()) < 11) {
                    amountInput.setError("Minimum Raastas amount is 11 MVR");
                    focusView = amountInput;
                    cancel = true;
                } else if (reloadRadio.isChecked() && Double.parseDouble(amountInput.getText().toString()) < 8) {
                    amountInput.setError("Minimum Reload amount is 8 MVR");
                    focusView = amountInput;
                    cancel = true;
                } else if ((raastasRadio.isChecked() || reloadRadio.isChecked()) && Double.parseDouble(amountInput.getText().toString()) > 1000) {
                    amountInput.setError("Maximum amount is 1000 MVR");
                    focusView = amountInput;
                    cancel = true;
                } else if (!raastasRadio.isChecked() && !reloadRadio.isChecked()) {
                    focusView = raastasRadio;
                    Toast.makeText(getApplicationContext(), "Please select a Recharge Type", Toast.LENGTH_SHORT).show();
                    cancel = true;
                }
                // focusView is set in every failing branch, and the try guards the requestFocus
                // call on it.
                if (cancel) {
                    try {
                        focusView.requestFocus();
                    } catch (Exception ignored) { }
                } else {
                    showConfirmDialog();
                }
            }
        });

        // The preview is recomputed on each change, which includes the clears done in
        // sendRechargeSms.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each radio unchecks the other, so at most one type is selected, and then the preview is
        // refreshed.
        reloadRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                raastasRadio.setChecked(false);
                gstLayout.setVisibility(View.VISIBLE);
                updatePreview();
            }
        });

        raastasRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadRadio.setChecked(false);
                gstLayout.setVisibility(View.VISIBLE);
                updatePreview();
            }
        });
    }

    /**
     * Handles the permission answer for request code 123. If granted, it sends the SMS; otherwise
     * it reports the refusal. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRechargeSms();
                } else {
                    showMessage("SMS Permission not allowed!", true);
                }
                return;
        }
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
     * Passes progressDialog along with the message to the shared dialog helper. The flag chooses
     * the error style.
     */
    public void showMessage(String message, Boolean error) {
        UiUtils.showMessageDialog(this, message, error, progressDialog);
    }

}
