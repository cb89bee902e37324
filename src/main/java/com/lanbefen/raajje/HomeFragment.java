/*
 * Shows the account balance, total recharges and total payments kept in the "RECHARGE" shared
 * preferences, and links to the other pages and screens. A swipe-to-refresh gesture or a tap on
 * the account number calls fetchAccountDetails. That method sends a request with the stored hash
 * and username, writes the returned fields back to preferences, redraws the figures through
 * showBalance and broadcasts "load_balance". The fragment also listens for "load_balance", so a
 * refresh started on any screen of the app redraws these figures from preferences. All fields are
 * set in onActivityCreated, so they must not be used before it runs.
 */
package com.lanbefen.raajje;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lanbefen.raajje.app.AppController;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment
{
    /**
     * Holds the cached account figures and the login values (hash, username) used to build the
     * request; assigned in onActivityCreated.
     */
    SharedPreferences preferences;
    /**
     * A single editor is kept and reused for every fetch, so each commit writes whatever puts were
     * made since the previous commit.
     */
    SharedPreferences.Editor prefsEditor;
    SwipeRefreshLayout refreshLayout;
    TextView balanceText,rechargeText,paymentText;

    LinearLayout addLayout,rechargeLayout,packageLayout,historyLayout,settingLayout,accountNumberLayout,scheduleLayout,giftLayout,medianetLayout,servicesLayout;
    /**
     * Created in registerBalanceReceiver and unregistered in onDestroyView, matching the view's
     * lifetime.
     */
    BroadcastReceiver balanceReceiver;

    /**
     * The receiver also gets the broadcast this fragment sends itself after a fetch, so
     * showBalance then runs a second time with the same values.
     */
    private void registerBalanceReceiver()
    {
        try
        {
            balanceReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    showBalance();
                }
            };
            // The filter matches only the action string, so any "load_balance" intent reaching the
            // activity triggers a redraw.
            getActivity().registerReceiver(balanceReceiver, new IntentFilter("load_balance"));
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Before the first successful fetch the keys are absent, so the "" defaults leave all three
     * texts blank. If preferences or the views are still null, the exception is caught and nothing
     * is shown.
     */
    public void showBalance()
    {
        try
        {
            String balance = preferences.getString("balance","");
            String totalRecharges = preferences.getString("total_recharges","");
            String totalPayments = preferences.getString("total_payments","");
            balanceText.setText(balance);
            rechargeText.setText(totalRecharges);
            paymentText.setText(totalPayments);
        }
        catch (Exception ex)
        {

        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh()
        {
            fetchAccountDetails();
        }
    };
    /**
     * The request carries only the stored hash and username, each URL-encoded; with no stored
     * login both parameters are sent empty.
     */
    public void fetchAccountDetails()
    {
        String accountUrl = "https://service.example/api/account/?" +
                "hash=" + URLEncoder.encode(preferences.getString("hash","")) +
                "&username=" + URLEncoder.encode(preferences.getString("username",""));
        Request<JSONArray> accountRequest = new JsonArrayRequest(accountUrl, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                // An answer may come after the screen was closed and this page left it.
                if (getActivity() == null) {
                    // Stops here before refreshLayout or getContext are used on a detached
                    // fragment.
                    return;
                }
                // The spinner is stopped even when no element below has status 1.
                refreshLayout.setRefreshing(false);
                // Each array element is handled on its own; a bad element does not stop the ones
                // after it.
                for (int k = 0; k < response.length(); k++)
                {
                    try {
                        JSONObject object = response.getJSONObject(k);
                        // Elements whose status is not 1 are skipped with no message, leaving the
                        // cached values unchanged.
                        if (object.getInt("status") == 1)
                        {
                            // All five reads happen before any put, so a missing key throws before
                            // the editor is touched and no partial update is staged.
                            String balance = object.getString("balance");
                            String bankAccount = object.getString("bank_account");
                            String bankAccountName = object.getString("bank_account_name");
                            String totalPayments = object.getString("total_payments");
                            String totalRecharges = object.getString("total_recharges");

                            prefsEditor.putString("balance",balance);
                            prefsEditor.putString("bank_account",bankAccount);
                            prefsEditor.putString("bank_account_name",bankAccountName);
                            prefsEditor.putString("total_payments",totalPayments);
                            prefsEditor.putString("total_recharges",totalRecharges);
                            // commit writes synchronously, so the values are on disk before
                            // showBalance and the broadcast receivers read them back.
                            prefsEditor.commit();


                            Toast.makeText(getContext(),"Account details updated!",Toast.LENGTH_SHORT).show();
                            showBalance();

                            // Let other screens refresh their balance display
                            Intent intent = new Intent();
                            intent.setAction("load_balance");
                            // Setting the package limits delivery to receivers inside this app.
                            intent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    catch (JSONException e) {
                        // Shown once for each element that fails to parse; for example two bad
                        // elements give two toasts.
                        Toast.makeText(getContext(),"Account details update failed!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                refreshLayout.setRefreshing(false);

                Toast.makeText(getContext(),"Account details update failed!",Toast.LENGTH_SHORT).show();
            }
        });
        // Initial timeout 0 ms, at most one retry, and backoff multiplier 1.0, so a retry keeps
        // the same timeout rather than growing it.
        accountRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(accountRequest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Same preference file name as the other screens that read "balance", so they share one
        // cache.
        preferences = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // Views are found through the activity, which works because the fragment's view is
        // attached to it by this point.
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_home);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary, R.color.primary);

        balanceText = (TextView) getActivity().findViewById(R.id.text_balance);
        rechargeText = (TextView) getActivity().findViewById(R.id.text_recharge);
        paymentText = (TextView) getActivity().findViewById(R.id.text_payment);

        accountNumberLayout = (LinearLayout) getActivity().findViewById(R.id.home_account_number);
        addLayout = (LinearLayout) getActivity().findViewById(R.id.home_add);
        rechargeLayout = (LinearLayout) getActivity().findViewById(R.id.home_recharge);
        packageLayout = (LinearLayout) getActivity().findViewById(R.id.home_package);
        historyLayout = (LinearLayout) getActivity().findViewById(R.id.home_history);
        settingLayout = (LinearLayout) getActivity().findViewById(R.id.home_setting);
        scheduleLayout = (LinearLayout) getActivity().findViewById(R.id.home_schedule);
        giftLayout = (LinearLayout) getActivity().findViewById(R.id.home_gift);
        medianetLayout = (LinearLayout) getActivity().findViewById(R.id.home_medianet);
        servicesLayout = (LinearLayout) getActivity().findViewById(R.id.home_pubg);

        // Shows the cached figures at once, before any network call finishes.
        showBalance();

        accountNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Toast.makeText(getContext(),"Updating your account details!",Toast.LENGTH_SHORT).show();
                fetchAccountDetails();
            }
        });

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((ActivityMain) getActivity()).viewPager.setCurrentItem(1);
            }
        });
        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((ActivityMain)getActivity()).viewPager.setCurrentItem(2);
            }
        });
        packageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((ActivityMain)getActivity()).viewPager.setCurrentItem(3);
            }
        });
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((ActivityMain)getActivity()).viewPager.setCurrentItem(4);
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getContext(),ActivitySetting.class);
                // The same flag and left slide animation are used for every screen opened from
                // this page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);
            }
        });
        scheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),ActivitySchedule.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);
            }
        });
        giftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),ActivityGift.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);
            }
        });
        medianetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getContext(),ActivityMedianet.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);
            }
        });
        servicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getContext(),ActivityServices.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);
            }
        });
        // Registered last, after the views exist, so a broadcast cannot arrive before showBalance
        // has views to fill.
        registerBalanceReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        try
        {
            // Any exception here, such as the receiver never having been registered, is ignored so
            // the super call below still runs.
            getActivity().unregisterReceiver(balanceReceiver);
        }
        catch (Exception ex)
        {

        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
