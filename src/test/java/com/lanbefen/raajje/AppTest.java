package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.lanbefen.raajje.app.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the server replacement on a loopback port, as the "server" setting points it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("RECHARGE", 0);
        prefs.edit().putString("server", server.url()).commit();
    }

    @After
    public void stopServer() {
        AppController.getInstance().getRequestQueue().stop();
        server.stop();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; Volley answers from its own threads. */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the dialog shown last, "" if none. */
    protected String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.content) == null) {
            return "";
        }
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }
}
