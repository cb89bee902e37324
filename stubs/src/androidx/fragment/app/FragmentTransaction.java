// Stand-in for androidx.fragment's FragmentTransaction: add(containerId, fragment) then commit()
// puts the fragment into the activity's view with that id through the FragmentManager.
package androidx.fragment.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final FragmentActivity activity;
    private final List<Integer> containerIds = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    FragmentTransaction(FragmentManager manager, FragmentActivity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        containerIds.add(containerViewId);
        fragments.add(fragment);
        return this;
    }

    public int commit() {
        for (int i = 0; i < fragments.size(); i++) {
            manager.add((ViewGroup) activity.findViewById(containerIds.get(i)), fragments.get(i));
        }
        return 0;
    }
}
