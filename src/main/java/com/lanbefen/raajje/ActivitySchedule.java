/*
 * Shows three pages in a ViewPager, kept in step with an icon-only TabLayout: a recharge form, a
 * package list and a history of scheduled tasks. setupTabs builds the adapter and tabs,
 * attachPageListener keeps the selected tab and the title following page swipes, and the tab
 * listener moves the pager when a tab is tapped. scheduleTask sends a query with the stored hash
 * and username to the schedule endpoint, shows each answer under a progress dialog, and reloads
 * the history page when an entry succeeds.
 */
package com.lanbefen.raajje;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySchedule extends AppCompatActivity {

    private Toolbar toolbar;

    InputMethodManager inputManager;
    ProgressDialog progressDialog;
    /**
     * Created in setupTabs. Its order of pages sets the positions used by updateTitle and by the
     * tab listener.
     */
    TabPagerAdapter pagerAdapter;
    PackagesFragment packagesFragment;
    RechargeFragment2 rechargeFragment;
    /**
     * Kept as a field so scheduleTask can call loadSchedules on it after a success.
     */
    ScheduledFragment historyFragment;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public SharedPreferences prefs;

    /**
     * Swiping selects the matching tab, which fires the tab listener and recolours the icons, and
     * then sets the title.
     */
    private void attachPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Tabs are added by explicit index in the same order as the adapter pages, so tab n always
     * shows page n.
     */
    private void setupTabs() {
        setTitle("Schedule Recharge");
        packagesFragment = new PackagesFragment();
        rechargeFragment = new RechargeFragment2();
        historyFragment = new ScheduledFragment();
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTab(rechargeFragment, "RECHARGE");
        pagerAdapter.addTab(packagesFragment, "PACKAGES");
        pagerAdapter.addTab(historyFragment, "HISTORY");
        viewPager.setAdapter(pagerAdapter);
        TabLayout.Tab topupTab = tabLayout.newTab();
        topupTab.setIcon(R.drawable.ic_topup);
        tabLayout.addTab(topupTab, 0);
        TabLayout.Tab dataTab = tabLayout.newTab();
        dataTab.setIcon(R.drawable.ic_data_usage);
        tabLayout.addTab(dataTab, 1);
        TabLayout.Tab scheduleTab = tabLayout.newTab();
        scheduleTab.setIcon(R.drawable.ic_schedule);
        tabLayout.addTab(scheduleTab, 2);
        // The first tab starts highlighted because page 0 is shown first.
        tabLayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.indicator_toolbar), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.tab_text), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.tab_text), PorterDuff.Mode.SRC_IN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tapped tab's icon takes the highlight colour, and its position selects the
                // pager page.
                tab.getIcon().setColorFilter(getResources().getColor(R.color.indicator_toolbar), PorterDuff.Mode.SRC_IN);
                switch (tab.getPosition()) {
                    case 0: viewPager.setCurrentItem(0); break;
                    case 1: viewPager.setCurrentItem(1); break;
                    case 2: viewPager.setCurrentItem(2); break;
                    case 3: viewPager.setCurrentItem(3); break;
                    case 4: viewPager.setCurrentItem(4); break;
                }
            }

            // The icon of the tab being left is greyed.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Maps the current page to its title. Any other page leaves the title unchanged.
     */
    public void updateTitle() {
        if (viewPager.getCurrentItem() == 0) {
            setTitle("Schedule Recharge");
        } else if(viewPager.getCurrentItem() == 1) {
            setTitle("Schedule Package");
        } else if(viewPager.getCurrentItem() == 2) {
            setTitle("Scheduled Tasks");
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists filled together by addTab, so index i in
     * one always matches index i in the other.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public void showMessage(String message, Boolean error) {
        UiUtils.showMessageDialog(this, message, error, progressDialog);
    }

    /**
     * Back and Up both return to ActivityMain with NAVIGATION "1", and this screen is finished
     * rather than kept on the stack.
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
        setContentView(R.layout.activity_schedule);

        // Same preference file and theme handling as the other screens: dark_mode sets the global
        // night mode, and nav_color colours the navigation bar.
        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);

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

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        setupTabs();
        // Keeps up to three pages on each side alive, so all three fragments stay created while
        // the user switches tabs.
        this.viewPager.setOffscreenPageLimit(3);

        attachPageListener();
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
     * Accepts only strict yyyy-MM-dd. Non-lenient parsing rejects impossible days and months. The
     * length check rejects text that still parses but isn't exactly 10 characters, such as a
     * one-digit month or trailing characters.
     */
    public boolean isValidDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(date);
            return date.length() == 10;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Sends a scheduled recharge or package (the query of its fields) to the server, shows its
     * answer and, when stored, reloads the Scheduled Tasks page.
     */
    public void scheduleTask(String query) {
        // A blocking progress dialog is shown before the request, and the dialog is passed on to
        // showMessage when the answer arrives.
        showLoading();
        // The hash and username from preferences are URL-encoded. The caller's query is appended
        // as given, so it must already be encoded.
        String url = "https://api.example/api/schedule/?hash=" + URLEncoder.encode(prefs.getString("hash", ""))
                + "&username=" + URLEncoder.encode(prefs.getString("username", "")) + "&" + query;
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each object in the array is handled on its own, so an array of several objects
                // shows several messages.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        // A status of 1 means success; any other status is shown as an error.
                        showMessage(object.getString("message"), object.getInt("status") != 1);
                        if (object.getInt("status") == 1) {
                            historyFragment.loadSchedules();
                        }
                    } catch (JSONException e) {
                        showMessage("Something went wrong!", true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a timeout or an error status, is reported as a
                // connection problem.
                showMessage("Please check your connection!", true);
            }
        });
        // Sets an initial timeout argument of 0, at most one retry, and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Both theme branches create the same plain dialog. It can't be cancelled by the user.
     */
    public void showLoading() {
        if (prefs.getBoolean("dark_mode", false)) {
            progressDialog = new ProgressDialog(this);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
