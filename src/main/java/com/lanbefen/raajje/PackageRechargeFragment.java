/*
 * Lets the user buy a mobile package for a 7-digit number from one of two operators shown as tabs,
 * then sends the purchase to the server. A picked package arrives through the package_details
 * broadcast and setPackageDetails keeps it in fields; the number comes from typing, the
 * mobile_details broadcast or the contact picker. The recharge button passes those fields to
 * confirmPurchase, which validates them, may go through showVerifyDialog (that trims to seven
 * characters and clicks the button again), then shows a confirm dialog whose ACTIVATE button calls
 * sendRecharge. On success the returned balance figures are written to the RECHARGE preferences
 * and load_balance is broadcast. onActivityCreated must run first, since it finds the views, opens
 * the preferences and registers the receivers that onDestroyView removes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.tabs.TabLayout;
import com.lanbefen.raajje.app.AppController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageRechargeFragment extends Fragment {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    TextView rechargeButton;
    public ViewPager viewPager;
    BroadcastReceiver packageReceiver;
    BroadcastReceiver mobileReceiver;
    EditText numberInput;
    /**
     * Code the ACTIVATE button sends; confirmPurchase overwrites it with the code it is given,
     * which the recharge button takes from selectedCode.
     */
    String packageCode;
    String packageName;
    /**
     * Code of the package picked last; the recharge button passes this field, not packageCode.
     */
    String selectedCode;
    String packageAmount;
    ImageView contactButton;
    TextView packageNameView;
    TextView contactsButton;
    PackagePagerAdapter pagerAdapter;
    /**
     * Operator flag of the package picked last; true until a package_details broadcast sets it.
     */
    Boolean packageIsOoredoo;
    Boolean dialogIsOoredoo;
    private TabLayout tabLayout;
    OoredooFragment ooredooFragment;
    DhiraaguFragment dhiraaguFragment;

    /**
     * Registers two receivers that are not exported outside the app: package_details carries the
     * operator flag (true when the extra is absent), code, name and amount into setPackageDetails,
     * and mobile_details carries a number into setMobileNumber. A failure here is swallowed, so a
     * receiver field can stay null, which the catch in onDestroyView absorbs.
     */
    private void registerReceivers() {
        try {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setPackageDetails(intent.getBooleanExtra("package_type", true), intent.getStringExtra("package_code"), intent.getStringExtra("package_name"), intent.getStringExtra("package_amount"));
                }
            };
            ContextCompat.registerReceiver(getActivity(), packageReceiver, new IntentFilter("package_details"), ContextCompat.RECEIVER_NOT_EXPORTED);
            mobileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setMobileNumber(intent.getStringExtra("mobile_number"));
                }
            };
            ContextCompat.registerReceiver(getActivity(), mobileReceiver, new IntentFilter("mobile_details"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {

        }
    }

    /**
     * Only reached from confirmPurchase when the trimmed number is longer than seven characters,
     * so the substring start below is always at least 1.
     */
    public void showVerifyDialog() {
        ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_light_error);
        dialog.setCancelable(true);
        // Clears the error while the dialog is open; closing or cancelling puts it back.
        numberInput.setError(null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Dialog width is 90% of the screen, e.g. 1080 px wide gives 972 px.
        lp.width = (int) ((getResources().getDisplayMetrics().widthPixels) * .9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView content = (TextView) dialog.findViewById(R.id.title);
        content.setText("Verify Number");
        Button confirm = (Button) dialog.findViewById(R.id.bt_follow);
        confirm.setText("YES");
        content = (TextView) dialog.findViewById(R.id.content);
        // Offers the last seven characters of the trimmed text, e.g. "0012345678" (10 characters)
        // gives substring(3), "2345678".
        content.setText("Number must be 7 digits. Is " + numberInput.getText().toString().trim().substring(numberInput.getText().toString().trim().length() - 7) + " the correct number?");

        ImageButton bt_close = dialog.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without confirming marks the number invalid and refocuses the field so
                // it can be edited.
                numberInput.setError("Invalid mobile number");
                numberInput.requestFocus();
                dialog.dismiss();
            }
        });

        Button bt_cancel = (Button) dialog.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberInput.setError("Invalid mobile number");
                numberInput.requestFocus();
                dialog.dismiss();
            }
        });

        Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
        bt_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the text with those last seven characters and clicks recharge again, so
                // confirmPurchase now passes its length checks and opens the confirmation dialog.
                numberInput.setText(numberInput.getText().toString().trim().substring(numberInput.getText().toString().trim().length() - 7));
                rechargeButton.performClick();
                dialog.dismiss();
            }
        });
        dialog.show();
        // The width and height copied into lp take effect only when applied here, after show().
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows the activity's loading indicator, then sends a GET with the stored hash and username,
     * the package code and the number exactly as typed, each URL-encoded; isOoredoo only chooses
     * which of the two endpoints is called.
     */
    public void sendRecharge(final boolean isOoredoo, final String code) {
        ((ActivityMain) getActivity()).showLoading();
        String url;
        if(isOoredoo) {
            url = "https://api.example/api/package_ooredoo/?hash=" + URLEncoder.encode(prefs.getString("hash", ""))
                    + "&username=" + URLEncoder.encode(prefs.getString("username", ""))
                    + "&package=" + URLEncoder.encode(code)
                    + "&number=" + URLEncoder.encode(numberInput.getText().toString());
        } else {
            url = "https://api.example/api/package_dhiraagu/?hash=" + URLEncoder.encode(prefs.getString("hash", ""))
                    + "&username=" + URLEncoder.encode(prefs.getString("username", ""))
                    + "&package=" + URLEncoder.encode(code)
                    + "&number=" + URLEncoder.encode(numberInput.getText().toString());
        }
        JsonArrayRequest request = new JsonArrayRequest( url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each object in the response array is handled on its own, and one missing a key
                // is skipped by the catch while the rest still run; status 1 means success,
                // anything else an error, and an empty message falls back to a fixed text.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        final JSONObject jsonObj = response.getJSONObject(i);
                        if (jsonObj.getInt("status") == 1) {
                            // After a success the field is empty, so another tap fails the length
                            // check until a new number is entered.
                            numberInput.setText("");
                            if (jsonObj.getString("message").length() > 0) {
                                ((ActivityMain) getActivity()).showMessage(jsonObj.getString("message"), false);
                            } else {
                                ((ActivityMain) getActivity()).showMessage("Your request has been processed!", false);
                            }
                            // Balance figures are saved only when the answer has a non-empty
                            // balance; commit writes synchronously, so all three values are stored
                            // before load_balance is broadcast.
                            if (jsonObj.getString("balance").length() > 0) {
                                prefsEditor.putString("balance", jsonObj.getString("balance"));
                                prefsEditor.putString("total_payments", jsonObj.getString("total_payments"));
                                prefsEditor.putString("total_recharges", jsonObj.getString("total_recharges"));
                                prefsEditor.commit();
                                Intent dataIntent = new Intent();
                                dataIntent.setAction("load_balance");
                                getActivity().sendBroadcast(dataIntent);
                            }
                        } else {
                            if (jsonObj.getString("message").length() > 0) {
                                ((ActivityMain) getActivity()).showMessage(jsonObj.getString("message"), true);
                            } else {
                                ((ActivityMain) getActivity()).showMessage("Something went wrong!", true);
                            }
                        }
                    } catch (JSONException ex) {

                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    ((ActivityMain) getActivity()).showMessage("Please check your connection!", true);
                } catch (Exception ex) {

                }
            }
        });
        // Initial timeout 0 ms, one retry, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the same code in packageCode and selectedCode, shows the package name and hides the
     * keyboard; nothing is sent until the recharge button is pressed.
     */
    public void setPackageDetails(final boolean isOoredoo, final String code, final String name, final String amount) {
        packageCode = code;
        packageName = name;
        selectedCode = code;
        packageAmount = amount;
        packageIsOoredoo = isOoredoo;
        packageNameView.setText(name);
        ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
    }

    /**
     * The checks run in this order: longer than 7 opens the verify dialog, anything other than 7
     * is marked invalid, then a package must be selected, then the network must be available. The
     * first length check uses the trimmed text that the verify dialog offers, the second the text
     * as typed. The code and operator are kept in fields because the
     * ACTIVATE button reads them when it is clicked, not when the dialog is built.
     */
    public void confirmPurchase(final boolean isOoredoo, final String code, final String name, final String amount) {
        dialogIsOoredoo = isOoredoo;
        packageCode = code;
        boolean cancel = false;
        View focusView = null;
        numberInput.setError(null);
        // With "1234567" both length checks pass; with "12345" the second check marks it invalid;
        // with "0012345678" only the verify dialog opens, and this call ends with focus on the
        // field.
        if (numberInput.getText().toString().trim().length() > 7) {
            showVerifyDialog();
            focusView = numberInput;
            cancel = true;
        } else if (numberInput.getText().toString().length() < 7 || numberInput.getText().toString().length() > 7) {
            numberInput.setError("Invalid mobile number");
            focusView = numberInput;
            cancel = true;
        } else if (packageName != "") {
        } else {
            Toast.makeText(getContext(), "Please select a Packagee", Toast.LENGTH_SHORT).show();
            ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
            cancel = true;
            focusView = numberInput;
        }
        // focusView is set in every branch that sets cancel, so requestFocus is never called on
        // null here.
        if (cancel) {
            focusView.requestFocus();
        } else if (!UiUtils.isNetworkAvailable(getActivity())) {
            // Offline, the activity's no-internet dialog is shown instead of the confirmation.
            UiUtils.showNoInternetDialog(getActivity(), ((ActivityMain) getActivity()).progressDialog);
        } else {
            ((ActivityMain) getActivity()).inputMethodManager.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
            // Confirmation dialog, sized like the verify dialog at 90% of the screen width.
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_light);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = (int) ((getResources().getDisplayMetrics().widthPixels) * .9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            TextView content = (TextView) dialog.findViewById(R.id.title);
            content.setText("Process Package");
            Button confirm = (Button) dialog.findViewById(R.id.bt_follow);
            confirm.setText("ACTIVATE");
            if(dialogIsOoredoo) {
                content = (TextView) dialog.findViewById(R.id.content);
                // Shows the package name, its amount in MVR and the number as typed.
                content.setText("Are you sure you want to Activate " + name + ", " + amount + " MVR to " + numberInput.getText().toString() + "?");
            } else {
                content = (TextView) dialog.findViewById(R.id.content);
                content.setText("Are you sure you want to Activate " + name + ", " + amount + " MVR to " + numberInput.getText().toString() + "?");
            }

            ImageButton bt_close = dialog.findViewById(R.id.bt_close);
            bt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button bt_cancel = (Button) dialog.findViewById(R.id.bt_cancel);
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // ACTIVATE sends the request and closes the dialog; close and cancel only dismiss it,
            // leaving the number and the selection as they were.
            Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
            bt_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialogIsOoredoo) {
                    sendRecharge(true, packageCode);
                    } else {
                        sendRecharge(false, packageCode);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Looks the field up again in the activity, puts the number in, moves the cursor to its end
     * and drops focus. If the fragment is detached, getActivity() returns null and the catch
     * swallows the failure.
     */
    public void setMobileNumber(final String number) {
        try {
            numberInput = (EditText) getActivity().findViewById(R.id.package_number);
            numberInput.setText(number);
            numberInput.setSelection(numberInput.getText().length());
            numberInput.refreshDrawableState();
            numberInput.clearFocus();
        } catch (Exception e) {

        }
    }

    /**
     * Views are found in the activity's hierarchy, so this runs from onActivityCreated, once the
     * fragment's layout is attached; the two tabs are added in the same order as the pager pages.
     */
    public void initViews() {
        numberInput = (EditText) getActivity().findViewById(R.id.package_number);
        contactButton = (ImageView) getActivity().findViewById(R.id.btn_package_contact);
        packageNameView = (TextView) getActivity().findViewById(R.id.package_name);
        contactsButton = (TextView) getActivity().findViewById(R.id.btn_package_contacts);
        rechargeButton = (TextView) getActivity().findViewById(R.id.btn_package);

        tabLayout = getActivity().findViewById(R.id.tab_packages);
        TabLayout.Tab ooTab = tabLayout.newTab();
        ooTab.setText("OOREDOO");
        tabLayout.addTab(ooTab);
        TabLayout.Tab dheTab = tabLayout.newTab();
        dheTab.setText("DHIRAAGU");
        tabLayout.addTab(dheTab);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Same RECHARGE preferences file that sendRecharge reads the hash and username from and
        // writes the balance into.
        prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Child pages are built once per onActivityCreated; getChildFragmentManager below ties
        // their lifecycle to this fragment.
        dhiraaguFragment = new DhiraaguFragment();
        ooredooFragment = new OoredooFragment();
        initViews();

        viewPager = (ViewPager) getActivity().findViewById(R.id.view_package);
        pagerAdapter = new PackagePagerAdapter(getChildFragmentManager());
        // The order of addFragment fixes page positions: 0 for the first tab, 1 for the second.
        pagerAdapter.addFragment(ooredooFragment, "OOREDOO");
        pagerAdapter.addFragment(dhiraaguFragment, "DHIRAAGU");
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Both contact buttons start the same phone-number picker with request code 1, which
        // onActivityResult handles.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("content://contacts");
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 1);
                } catch (Exception ex) {

                }
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("content://contacts");
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 1);
                } catch (Exception ex) {

                }
            }
        });

        // Defaults before any package is picked; packageName stays empty until a package_details
        // broadcast arrives.
        packageIsOoredoo = true;
        packageAmount = "";
        packageName = "";
        selectedCode = "";

        // Reads the fields when clicked, so the latest broadcast selection and the current number
        // are used.
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPurchase(packageIsOoredoo, selectedCode, packageName, packageAmount);
            }
        });

        // Registered last, so a broadcast can only arrive after the views and preferences are set
        // up.
        registerReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the contact picker started above.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String number = "";
            String name = "";
            try {
                // Reads the number and display name from the first row of the picked contact's
                // URI.
                Uri uri = data.getData();
                String[] numinf = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                Cursor phones = getActivity().getContentResolver().query(uri, numinf, null, null, null);
                phones.moveToFirst();
                number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phones.close();
                // Keeps digits only, e.g. "(012) 345-6789" becomes "0123456789".
                number = number.replaceAll("[^\\d]", "");
                // keep only the last 7 digits of longer numbers
                if(number.length()!=7) {
                    // E.g. "0123456789" becomes "3456789"; a number shorter than seven digits is
                    // kept as is, and confirmPurchase will reject it.
                    if(number.length() > 7) {
                        number = number.substring(number.length() - 7);
                    }
                }
                numberInput.setText(number);
                numberInput.clearFocus();
                // Broadcasts the picked number under the action mobileReceiver is registered for.
                Intent dataIntent = new Intent();
                dataIntent.setAction("mobile_details");
                dataIntent.putExtra("mobile_number", number);
                getActivity().sendBroadcast(dataIntent);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_package, container, false);
    }

    @Override
    public void onDestroyView() {
        try {
            // Pairs with registerReceivers; the catch covers a receiver that was never registered.
            getActivity().unregisterReceiver(packageReceiver);
            getActivity().unregisterReceiver(mobileReceiver);
        } catch (Exception e) {

        }
        super.onDestroyView();
    }

    /**
     * Two parallel lists that addFragment keeps in step, so index i is both a page and its tab
     * title; getCount follows the fragment list.
     */
    class PackagePagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PackagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

}
