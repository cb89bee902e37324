// Stand-in for androidx.fragment's Fragment: a piece of a screen hosted by a FragmentActivity.
// Its FragmentManager creates its view (onCreateView), attaches it into the activity's view tree,
// then calls onActivityCreated; onDestroyView runs when the activity is destroyed.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    FragmentActivity host;
    View view;

    public final FragmentActivity getActivity() {
        return host;
    }

    /** Keeps the pages of a pager inside this fragment; here the activity's manager runs them. */
    public final FragmentManager getChildFragmentManager() {
        return host.getSupportFragmentManager();
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return host.getResources();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    /** Told by the pager whether this fragment's page is the one shown. */
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void startActivity(Intent intent) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
