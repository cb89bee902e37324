// Stand-in for androidx.fragment's FragmentPagerAdapter: gives a ViewPager one Fragment a page.
// Subclasses supply getItem, getCount and getPageTitle; each page's fragment is added through the
// FragmentManager, and the page shown gets the user-visible hint.
package androidx.fragment.app;

import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private Fragment primary;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Adds the page's fragment, its view going into container. */
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (fragment != primary) {
            fragment.setUserVisibleHint(false);
        }
        fragmentManager.add(container, fragment);
        return fragment;
    }

    /** Marks the fragment of the page now shown. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setUserVisibleHint(false);
            }
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }
}
