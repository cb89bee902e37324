/*
 * Collects a package schedule and hands it to the host ActivitySchedule as a query string. Two
 * child pages in a nested pager list the packages. Picking one arrives as a "package_details"
 * broadcast, which sets the operator flag, the code and the shown name. The schedule button
 * checks, in order, that a package is chosen, that the number has seven characters and that the
 * date passes the activity's isValidDate, and it reports only the first failure. The receiver is
 * registered when the activity is created and unregistered when the view is destroyed.
 */
package com.lanbefen.raajje;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.URLEncoder;

/**
 * Schedule Package page: an Ooredoo or Dhiraagu package, chosen from the operators' lists, for a
 * number on a date, once or repeating.
 */
public class PackagesFragment extends Fragment {

    EditText numberInput, dateInput;
    CheckBox repeatCheck;
    TextView packageNameView;
    /**
     * Stays empty until a package_details broadcast arrives; the schedule button refuses to go on
     * while it is empty.
     */
    String packageCode = "";
    /**
     * true sends the first operator literal in the request and false the second; a broadcast
     * without package_type counts as true.
     */
    Boolean packageIsOoredoo = true;
    BroadcastReceiver packageReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        numberInput = (EditText) getActivity().findViewById(R.id.schedule_package_number);
        dateInput = (EditText) getActivity().findViewById(R.id.schedule_package_date);
        repeatCheck = (CheckBox) getActivity().findViewById(R.id.schedule_package_repeat);
        packageNameView = (TextView) getActivity().findViewById(R.id.schedule_package_name);

        // Uses the child fragment manager because these pages sit inside this fragment's own view.
        ActivitySchedule.TabPagerAdapter pagerAdapter = new ActivitySchedule.TabPagerAdapter(getChildFragmentManager());
        pagerAdapter.addTab(new OoredooFragment(), "OOREDOO");
        pagerAdapter.addTab(new DhiraaguFragment(), "DHIRAAGU");
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.schedule_view_package);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) getActivity().findViewById(R.id.schedule_tab_packages)).setupWithViewPager(viewPager);

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                packageIsOoredoo = intent.getBooleanExtra("package_type", true);
                packageCode = intent.getStringExtra("package_code");
                packageNameView.setText(intent.getStringExtra("package_name"));
            }
        };
        // Registered on the activity as not exported, so only broadcasts sent from within the app
        // reach it.
        ContextCompat.registerReceiver(getActivity(), packageReceiver, new IntentFilter("package_details"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ((TextView) getActivity().findViewById(R.id.btn_schedule_package)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be ActivitySchedule.
                ActivitySchedule activity = (ActivitySchedule) getActivity();
                if (packageCode.length() == 0) {
                    Toast.makeText(getContext(), "Please select a Package", Toast.LENGTH_SHORT).show();
                } else if (numberInput.getText().toString().trim().length() != 7) {
                    // A trimmed seven-character entry such as "1234567" passes, while "123 4567"
                    // has eight characters and fails.
                    numberInput.setError("Invalid mobile number");
                } else if (!activity.isValidDate(dateInput.getText().toString().trim())) {
                    dateInput.setError("Enter a date as yyyy-mm-dd");
                } else {
                    // Builds, for example,
                    // type=package&operator=…&package=CODE&number=1234567&date=…&repeat=1. Only
                    // the user-supplied values are encoded; the operator and repeat values are
                    // fixed literals.
                    activity.scheduleTask("type=package"
                            + "&operator=" + (packageIsOoredoo ? "ooredoo" : "dhiraagu")
                            + "&package=" + URLEncoder.encode(packageCode)
                            + "&number=" + URLEncoder.encode(numberInput.getText().toString().trim())
                            + "&date=" + URLEncoder.encode(dateInput.getText().toString().trim())
                            + "&repeat=" + (repeatCheck.isChecked() ? "1" : "0"));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        try {
            // Unregistering a receiver that is not registered throws; the catch ignores that, so
            // the view is still destroyed.
            getActivity().unregisterReceiver(packageReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_package, container, false);
    }
}
