// Stand-in for appcompat's AppCompatActivity: a FragmentActivity whose Toolbar becomes the
// framework action bar (so it shows the title and the up arrow). A tap on the up arrow reaches
// onSupportNavigateUp().
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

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
