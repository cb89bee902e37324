/*
 * Fills the add-funds page with the bank account name, number and details saved in the "RECHARGE"
 * preferences, each left blank when not stored. The views are looked up through the activity once
 * it exists, so their ids must be unique among all the pages the activity hosts.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Add funds page: the account to transfer money to, as login stored it.
 */
public class AddFundsFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = getActivity().getSharedPreferences("RECHARGE", Context.MODE_PRIVATE);
        ((TextView) getActivity().findViewById(R.id.add_account_name)).setText(prefs.getString("bank_account_name", ""));
        ((TextView) getActivity().findViewById(R.id.add_account_number)).setText(prefs.getString("bank_account", ""));
        ((TextView) getActivity().findViewById(R.id.add_bank_details)).setText(prefs.getString("bank_details", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add, container, false);
    }
}
