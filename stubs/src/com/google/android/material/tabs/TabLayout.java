// Stand-in for material's TabLayout: a row of clickable tabs (text and/or icon), one selected at a
// time. Listeners added with d(...) hear b = selected, c = unselected, a = reselected.
// setupWithViewPager builds a tab per page from the adapter's titles and keeps tab and page in step.
// The one-letter names are the ones the app calls: Tab.p = set icon, f = icon, g = position, l = select.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.b0;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public interface d {
        void b(Tab tab);

        void c(Tab tab);

        void a(Tab tab);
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
                    l();
                }
            });
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public Tab p(int iconRes) {
            icon = parent.getContext().getDrawable(iconRes).mutate();
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        public Drawable f() {
            return icon;
        }

        public int g() {
            return parent.tabs.indexOf(this);
        }

        public void l() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<d> listeners = new ArrayList<>();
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

    public void d(d listener) {
        listeners.add(listener);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        tabs.clear();
        removeAllViews();
        selected = null;
        b0 adapter = viewPager.getAdapter();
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
                        tab.l();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        if (pager == null) {
            d(new d() {
                @Override
                public void b(Tab tab) {
                    pager.setCurrentItem(tab.g());
                }

                @Override
                public void c(Tab tab) {
                }

                @Override
                public void a(Tab tab) {
                }
            });
        }
        pager = viewPager;
    }

    private void selectTab(Tab tab) {
        Tab old = selected;
        if (tab == old) {
            for (d listener : new ArrayList<>(listeners)) {
                listener.a(tab);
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
            for (d listener : new ArrayList<>(listeners)) {
                listener.c(old);
            }
        }
        for (d listener : new ArrayList<>(listeners)) {
            listener.b(tab);
        }
    }
}
