package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbefen.raajje.app.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

import static org.junit.Assert.assertEquals;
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

    /** Logs in from the launcher as a user does (account made on the server, PIN 1234 set) and opens the main screen. */
    protected ActivityMain loginToMain(String username, String password, double balance) throws InterruptedException {
        server.addAccount(username, password, true, balance);
        final ActivityLogin login = launch(ActivityLogin.class);
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> login.findViewById(R.id.login_pin).getVisibility() == View.VISIBLE);
        typePin(login, "1234");
        typePin(login, "1234");
        return open(shadowOf(login).getNextStartedActivity(), ActivityMain.class);
    }

    /** Starts the activity of an intent that the app started, as Android would. */
    protected <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Types a PIN on the PIN pad's keys. */
    protected void typePin(Activity activity, String pin) {
        ViewGroup pad = activity.findViewById(R.id.pin_lock_view);
        for (char digit : pin.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            pad.findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
        idle();
    }

    /** Answers the contact picker that the activity started with a contact of this number, as the phone's contacts do. */
    protected void pickContact(Activity activity, String number) {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        Contacts.number = number;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
    }

    /** The phone's contacts: one contact, with the number the test gives. */
    public static class Contacts extends ContentProvider {
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? number : "Aminath";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
