// Stand-in for material's TabLayout: a row of clickable tabs (text and/or icon), one selected at a
// time, heard by its OnTabSelectedListeners. setupWithViewPager builds a tab per page from the
// adapter's titles and keeps tab and page in step.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs here are plain TextViews sharing the row in equal widths, with unselected ones dimmed to
 * 60% opacity, whereas the library's TabLayout is a HorizontalScrollView that can scroll its tabs
 * and marks the selected one with an indicator line. setupWithViewPager builds tabs only from the
 * page titles present at that moment and does not follow later adapter changes, as the library
 * does.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout parent;
        private final TextView view;
        private Drawable icon;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public Tab setIcon(int iconRes) {
            icon = parent.getContext().getDrawable(iconRes).mutate();
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getPosition() {
            return parent.tabs.indexOf(this);
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private ViewPager pager;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        addTab(tab, tabs.size());
    }

    /** The first tab added to an empty layout becomes the selected one. */
    public void addTab(Tab tab, int position) {
        addTab(tab, position, tabs.isEmpty());
    }

    private void addTab(Tab tab, int position, boolean select) {
        tabs.add(position, tab);
        addView(tab.view, position, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.view.setAlpha(0.6f);
        if (select) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * A null pager throws here, while the library's setupWithViewPager accepts null to unlink the
     * tabs from any pager.
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        tabs.clear();
        removeAllViews();
        selected = null;
        FragmentPagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(newTab().setText(adapter.getPageTitle(i)), i, false);
            }
            Tab current = getTabAt(viewPager.getCurrentItem());
            if (current != null) {
                selectTab(current);
            }
        }
        if (pager != viewPager) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Tab tab = getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        if (pager == null) {
            addOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabSelected(Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(Tab tab) {
                }

                @Override
                public void onTabReselected(Tab tab) {
                }
            });
        }
        pager = viewPager;
    }

    private void selectTab(Tab tab) {
        Tab old = selected;
        if (tab == old) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (old != null) {
            old.view.setSelected(false);
            old.view.setAlpha(0.6f);
        }
        tab.view.setSelected(true);
        tab.view.setAlpha(1f);
        if (old != null) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabUnselected(old);
            }
        }
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onTabSelected(tab);
        }
    }
}
