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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.app.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
    private HttpServer other;
    private volatile String answer;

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
        if (other != null) {
            other.stop(0);
        }
    }

    /** Points the app at a backend that answers every request with this JSON, as one that leaves fields out would. */
    protected void answerAll(String json) throws IOException {
        answer = json;
        if (other == null) {
            other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            other.createContext("/", exchange -> {
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            other.start();
        }
        prefs.edit().putString("server", "http://127.0.0.1:" + other.getAddress().getPort()).commit();
    }

    /** Closes a screen while its request to this path is out, then lets the answer arrive after it. */
    protected void closeBeforeTheAnswer(ActivityController<?> screen, String path) throws InterruptedException {
        screen.pause().stop().destroy();
        waitUntil(() -> server.requested.stream().anyMatch(url -> url.startsWith(path)));
        Thread.sleep(500);
        idle();
    }

    /** Starts a screen and answers it as it stands once the main looper is idle (recreated for a night mode change). */
    protected <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> activity = Robolectric.buildActivity(type).setup();
        idle();
        return activity.get();
    }

    /** Logs in from the launcher as a user does (account made on the server, PIN 1234 set) and opens the main screen. */
    protected ActivityMain loginToMain(String username, String password, double balance) throws InterruptedException {
        server.addAccount(username, password, true, balance);
        return loginToMain(username, password);
    }

    /** Logs in an account that the server already has, as loginToMain(username, password, balance) does. */
    protected ActivityMain loginToMain(String username, String password) throws InterruptedException {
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
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        idle();
        return activity.get();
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

    /** A finger on the view at (x, y): down, moved dx, dy pixels (a drag when either is not 0), lifted. */
    protected static void touch(View view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            if (dx != 0 || dy != 0 || actions[i] != MotionEvent.ACTION_MOVE) {
                float step = Math.min(i, 2) / 2f;
                MotionEvent event = MotionEvent.obtain(now, now + i * 40, actions[i], x + dx * step, y + dy * step, 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }
    }

    /** Taps the item at a position of a list as a finger does: down and up at the item's centre. */
    protected void tapItem(RecyclerView list, int position) {
        // A second or so between taps, as a finger takes: two taps at once would be a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = itemAt(list, list, position);
        int[] at = new int[2];
        int[] origin = new int[2];
        item.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + item.getWidth() / 2f;
        float y = at[1] - origin[1] + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    protected View itemAt(RecyclerView list, View view, int position) {
        if (view != list && list.getChildAdapterPosition(view) == position) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = itemAt(list, ((ViewGroup) view).getChildAt(i), position);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /** The text of a TextView (or Button, EditText) of an activity. */
    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, "" if none. */
    protected String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.content) == null) {
            return "";
        }
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    /** The title of the dialog shown last. */
    protected String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }
}
