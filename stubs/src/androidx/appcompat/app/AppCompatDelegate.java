// Stand-in for appcompat's AppCompatDelegate: keeps the night mode the app chooses. The app's
// theme does not follow it.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }
}
