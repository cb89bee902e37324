// Stand-in for androidx.fragment's FragmentManager: keeps the fragments of one FragmentActivity
// and drives their lifecycle. A fragment's view is created and attached as soon as it is added;
// onActivityCreated follows once the activity has started (at once if it already has).
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final FragmentActivity activity;
    final List<Fragment> fragments = new ArrayList<>();
    private final List<Fragment> waiting = new ArrayList<>();
    private boolean activityCreated;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this, activity);
    }

    /** Attaches the fragment to the activity and puts its view into container. */
    void add(ViewGroup container, Fragment fragment) {
        if (fragment.view != null) {
            // Already running: only move its view to the new container.
            if (fragment.view.getParent() != container) {
                if (fragment.view.getParent() != null) {
                    ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
                }
                container.addView(fragment.view);
            }
            return;
        }
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
        }
        fragment.host = activity;
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null) {
            container.addView(view);
        }
        if (activityCreated) {
            fragment.onActivityCreated(null);
        } else {
            waiting.add(fragment);
        }
    }

    /** Called from the activity's onStart: runs onActivityCreated of the fragments added so far. */
    void dispatchActivityCreated() {
        activityCreated = true;
        // Fragments may add more fragments here (nested pagers); those run at once.
        while (!waiting.isEmpty()) {
            waiting.remove(0).onActivityCreated(null);
        }
    }

    /** Called from the activity's onDestroy: ends every fragment's view, last added first. */
    void dispatchDestroy() {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.view != null) {
                fragment.onDestroyView();
                fragment.view = null;
            }
        }
        for (Fragment fragment : fragments) {
            fragment.host = null;
        }
    }
}
