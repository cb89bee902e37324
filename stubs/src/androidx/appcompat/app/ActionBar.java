// Stand-in for appcompat's support ActionBar, as returned by getSupportActionBar(): hands on to the
// framework action bar that wraps the activity's Toolbar. The app calls r = setDisplayHomeAsUpEnabled
// (shows the up arrow on the Toolbar) and s = setHomeButtonEnabled.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void r(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void s(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
