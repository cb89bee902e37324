// Stand-in for appcompat's AppCompatDelegate: keeps the night mode the app chooses. AppCompatActivity
// gives each screen the night configuration of that mode, and recreates a screen made in the other one.
package androidx.appcompat.app;

import android.content.res.Configuration;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    /** The uiMode night bits of the chosen mode; undefined (the system's) while none is chosen. */
    static int uiModeNight() {
        return defaultNightMode == MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES
                : defaultNightMode == MODE_NIGHT_NO ? Configuration.UI_MODE_NIGHT_NO : Configuration.UI_MODE_NIGHT_UNDEFINED;
    }
}
