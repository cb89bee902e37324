/*
 * Shows recharge and payment history as two swipeable tabs, each page a child fragment served by a
 * small pager adapter that keeps the fragments and their titles in parallel lists.
 */
package com.lanbefen.raajje;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {
    private TabLayout tabLayout;
    public ViewPager viewPager;
    HistoryPagerAdapter adapter;
    TransactionsFragment rechargesFragment;
    PaymentHistoryFragment paymentsFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        paymentsFragment = new PaymentHistoryFragment();
        rechargesFragment = new TransactionsFragment();

        tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_history);
        viewPager = (ViewPager) getActivity().findViewById(R.id.view_history);

        // The child fragment manager ties the pages to this fragment. The add order sets the tab
        // order: RECHARGES at index 0, PAYMENTS at 1.
        adapter = new HistoryPagerAdapter(getChildFragmentManager());
        adapter.addFragment(rechargesFragment, "RECHARGES");
        adapter.addFragment(paymentsFragment, "PAYMENTS");

        viewPager.setAdapter(adapter);
        // Runs after setAdapter because the tabs take their labels from the adapter's
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }
    class HistoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * fragments and titles share indices; addFragment is their only writer and appends to
         * both, so they always have the same length.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public HistoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addFragment(Fragment fragment, String title){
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
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container adds the view itself.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }
}
