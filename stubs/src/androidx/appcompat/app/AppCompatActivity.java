// Stand-in for appcompat's AppCompatActivity: a FragmentActivity whose Toolbar becomes the
// framework action bar (so it shows the title and the up arrow). A tap on the up arrow reaches
// onSupportNavigateUp(). Its resources take the night mode that AppCompatDelegate keeps; a screen
// that starts in another mode than the one chosen last (every screen chooses it in onCreate) is
// recreated to take it.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration night = new Configuration();
        night.uiMode = AppCompatDelegate.uiModeNight();
        applyOverrideConfiguration(night);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int night = AppCompatDelegate.uiModeNight();
        if (night != Configuration.UI_MODE_NIGHT_UNDEFINED
                && night != (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            recreate();
        }
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = new ActionBar(getActionBar());
    }

    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }

    /** The framework sends the up arrow's tap here. */
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }
}
