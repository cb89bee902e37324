// Stand-in for androidx.fragment's FragmentActivity: an Activity that hosts Fragments through its
// FragmentManager, tells them its lifecycle, and routes results of activities a fragment started
// back to that fragment's onActivityResult.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;

public class FragmentActivity extends Activity {

    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatchActivityCreated();
    }

    @Override
    protected void onDestroy() {
        fragmentManager.dispatchDestroy();
        super.onDestroy();
    }

    /**
     * The fragment's place in the manager (plus one) goes into the upper 16 bits of the request
     * code, so that onActivityResult can hand the result to that fragment.
     */
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        int index = fragmentManager.fragments.indexOf(fragment) + 1;
        startActivityForResult(intent, (index << 16) + (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index > 0 && index <= fragmentManager.fragments.size()) {
            fragmentManager.fragments.get(index - 1).onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
