/*
 * Drives ActivityLogin under Robolectric against the stub ApiServer and checks each login-screen
 * flow end to end: registration, activation, password and PIN login, fingerprint login, password
 * reset, auto-login, offline entry and the double-back exit. Small helpers type into fields, click
 * and let queued work run, read visibility or errors, and wait for the next started activity.
 * passwordLogin and session chain these helpers into a full first login that leaves PIN 1234
 * stored in prefs for later launches. Tests share the inherited server, prefs and app, so a test
 * that checks a stored-session view calls session before launching that view.
 */
package com.lanbefen.raajje;

import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the login screen, each run from the launcher as a user does it. */
public class LoginTest extends AppTest {

    /**
     * Sets the text directly with no click or idle, so the screen reacts only when a later click
     * runs.
     */
    private void type(ActivityLogin activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Runs idle() after the click so work posted by the click handler finishes before the test
     * inspects the screen.
     */
    private void click(ActivityLogin activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean shown(ActivityLogin activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the error for an EditText and the displayed text for other views; String.valueOf
     * turns a missing error into "null" instead of throwing.
     */
    private String text(ActivityLogin activity, int id) {
        TextView view = activity.findViewById(id);
        return String.valueOf(view instanceof EditText ? ((EditText) view).getError() : view.getText());
    }

    /**
     * Waits until some start is recorded, then consumes it with getNextStartedActivity, so the
     * next call only sees a later start.
     */
    private String started(ActivityLogin activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reports sensor hardware with one enrolled fingerprint; tests call it before the login that
     * should offer fingerprint access.
     */
    private ShadowFingerprintManager sensor() {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    private ActivityLogin passwordLogin(String username, String password) throws InterruptedException {
        ActivityLogin login = launch(ActivityLogin.class);
        type(login, R.id.edit_username, username);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        // Either the login form hides because another view took over, or a dialog explains the
        // refusal; waiting on both covers success and rejection.
        waitUntil(() -> !shown(login, R.id.login_view) || !dialogText().isEmpty());
        return login;
    }

    /** A first login with PIN 1234 (YES to the fingerprint question if asked): a stored session. */
    private void session(ApiServer.Account account, boolean finger) throws InterruptedException {
        ActivityLogin login = passwordLogin(account.username, account.password);
        // The first entry sets the PIN and the second confirms it.
        typePin(login, "1234");
        typePin(login, "1234");
        // Callers pass true only after sensor(), so the fingerprint question dialog exists and its
        // bt_follow button can be found.
        if (finger) {
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        }
        assertEquals(ActivityMain.class.getName(), started(login));
    }

    @Test
    public void launcherShowsLoginViewAndRequiresUsername() {
        // A fresh launch with no stored session shows only the password form out of these views.
        ActivityLogin activity = launch(ActivityLogin.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        for (int id : new int[]{R.id.register_view, R.id.login_pin, R.id.login_finger, R.id.login_forgot, R.id.login_reset, R.id.login_activate}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // No idle follows this click, so the required-field error is set during the click itself.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Field required", ((EditText) activity.findViewById(R.id.edit_username)).getError().toString());
    }

    @Test
    public void registerMakesInactiveAccountAndShowsActivation() throws InterruptedException {
        ActivityLogin login = launch(ActivityLogin.class);
        click(login, R.id.btn_register);
        type(login, R.id.edit_register_username, "7770001");
        // With no password, the error lands on the password field and no account is made.
        click(login, R.id.btn_register_register);
        assertEquals("Field required", text(login, R.id.edit_register_password));
        type(login, R.id.edit_register_password, "secret");
        type(login, R.id.edit_register_password_confirm, "other");
        click(login, R.id.btn_register_register);
        assertEquals("Password doesn't match", text(login, R.id.edit_register_password));
        // A mismatched confirmation must not create the account on the server.
        assertEquals(null, server.account("7770001"));

        type(login, R.id.edit_register_password_confirm, "secret");
        click(login, R.id.btn_register_register);
        waitUntil(() -> shown(login, R.id.login_activate));
        assertFalse(server.account("7770001").active);
        assertEquals("secret", server.account("7770001").password);
        assertTrue(dialogText().contains("created"));
        // The password reaches the server but appears in no requested URL.
        assertTrue(server.requested.stream().noneMatch(url -> url.contains("secret")));
    }

    @Test
    public void activateMakesAccountActiveAndShowsLogin() throws InterruptedException {
        server.addAccount("7770002", "secret", false, 0);
        // An inactive account is not refused outright: the screen switches to the activation view
        // and a dialog says it is not active.
        ActivityLogin login = passwordLogin("7770002", "secret");
        assertTrue(shown(login, R.id.login_activate));
        assertTrue(dialogText().contains("not active"));

        type(login, R.id.edit_activate_username, "7770002");
        click(login, R.id.btn_activate);
        waitUntil(() -> shown(login, R.id.login_view));
        assertTrue(server.account("7770002").active);
        assertTrue(dialogText().contains("now active"));
    }

    @Test
    public void firstLoginSetsPinAndAsksAboutFingerprint() throws InterruptedException {
        server.addAccount("7770003", "secret", true, 25);
        // A wrong password keeps the password form and shows the server's message word for word.
        ActivityLogin login = passwordLogin("7770003", "wrong");
        assertEquals("Invalid username or password.", dialogText());
        assertTrue(shown(login, R.id.login_view));

        // The sensor is set before the successful login so that the fingerprint question follows
        // the PIN setup.
        sensor();
        type(login, R.id.edit_password, "secret");
        click(login, R.id.btn_login);
        waitUntil(() -> shown(login, R.id.login_pin));
        // The login answer is stored in prefs: the server's hash, a balance of 25 written with two
        // decimals as "25.00", and the bank account.
        assertEquals(server.account("7770003").hash, prefs.getString("hash", ""));
        assertEquals("25.00", prefs.getString("balance", ""));
        assertEquals("7730000123456", prefs.getString("bank_account", ""));
        // 1234 followed by 4321 is a mismatch, so the next two entries start a new set-and-confirm
        // pair.
        typePin(login, "1234");
        typePin(login, "4321");
        assertEquals("Pin doesn't match! Lets try again!", text(login, R.id.pin_message));
        typePin(login, "1234");
        typePin(login, "1234");
        assertEquals("1234", prefs.getString("pin_code", ""));
        assertEquals("Do you want to use Fingerprint to quickly access Quick Topup?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        assertTrue(prefs.getBoolean("finger", false));
        assertEquals(ActivityMain.class.getName(), started(login));
    }

    @Test
    public void pinLoginCountsWrongPinsAndFifthClearsSession() throws InterruptedException {
        session(server.addAccount("7770004", "secret", true, 50), false);
        ActivityLogin login = launch(ActivityLogin.class);
        assertTrue(shown(login, R.id.login_pin));
        // A single wrong PIN leaves 4 of 5 attempts.
        typePin(login, "0000");
        assertEquals("Invalid Pin\n4 attempts left", text(login, R.id.pin_message));
        typePin(login, "1234");
        assertEquals(ActivityMain.class.getName(), started(login));

        // Five wrong PINs on the new screen end the session; the defaults true and "x" make the
        // asserts fail unless logged and pin_code were actually written.
        ActivityLogin again = launch(ActivityLogin.class);
        for (int i = 0; i < 5; i++) {
            typePin(again, "9999");
        }
        assertTrue(shown(again, R.id.login_view));
        assertFalse(prefs.getBoolean("logged", true));
        assertEquals("", prefs.getString("pin_code", "x"));
    }

    @Test
    public void fingerprintLoginAndFallbackToPin() throws InterruptedException {
        // The sensor comes before session so that the fingerprint question is asked and accepted
        // with YES.
        ShadowFingerprintManager sensor = sensor();
        session(server.addAccount("7770005", "secret", true, 50), true);
        ActivityLogin login = launch(ActivityLogin.class);
        assertTrue(shown(login, R.id.login_finger));
        // The shadow fires the success callback; idle lets the resulting start reach the shadow
        // activity.
        sensor.authenticationSucceeds();
        idle();
        assertEquals(ActivityMain.class.getName(), started(login));

        ActivityLogin again = launch(ActivityLogin.class);
        // A failed scan shows a toast and drops to the PIN view instead of leaving the screen.
        sensor.authenticationFails();
        idle();
        assertEquals("Fingerprint Authentication Failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(again, R.id.login_pin));
    }

    @Test
    public void resetPasswordWithKey() throws InterruptedException {
        server.addAccount("7770007", "secret", true, 0);
        ActivityLogin login = launch(ActivityLogin.class);
        click(login, R.id.btn_forgot);
        type(login, R.id.edit_forgot_username, "7770007");
        click(login, R.id.btn_reset);
        waitUntil(() -> shown(login, R.id.login_reset));
        // The key issued by the server is read from the stub account.
        String key = server.account("7770007").resetKey;

        // The "x" prefix makes the key wrong while the passwords stay valid, so the rejection can
        // only come from the key.
        type(login, R.id.edit_reset_key, "x" + key);
        type(login, R.id.edit_reset_password, "fresh1");
        type(login, R.id.edit_reset_password_confirm, "fresh1");
        click(login, R.id.btn_reset_process);
        waitUntil(() -> dialogText().equals("Invalid reset key."));
        assertTrue(shown(login, R.id.login_reset));

        type(login, R.id.edit_reset_key, key);
        click(login, R.id.btn_reset_process);
        waitUntil(() -> shown(login, R.id.login_view));
        assertEquals("fresh1", server.account("7770007").password);
        // The new password appears in no requested URL.
        assertTrue(server.requested.stream().noneMatch(url -> url.contains("fresh1")));
    }

    @Test
    public void autoLoginLogsStraightIn() throws InterruptedException {
        session(server.addAccount("7770008", "secret", true, 50), false);
        // auto_login is set after the session exists so the next launch can use it.
        prefs.edit().putBoolean("auto_login", true).commit();
        String oldHash = server.account("7770008").hash;
        ActivityLogin login = launch(ActivityLogin.class);
        assertEquals(ActivityMain.class.getName(), started(login));
        // The stored hash now differs from the one the server held before the launch, which shows
        // the launch made a new login.
        assertNotEquals(oldHash, prefs.getString("hash", ""));
    }

    @Test
    public void offlineEntryOpensOfflineScreen() throws InterruptedException {
        ApiServer.Account account = server.addAccount("7770009", "secret", true, 0);
        // SMS support is set before session so that the login answer carries it into prefs.
        account.smsSupport = "1";
        sensor();
        session(account, true);
        // A null active network makes the device look offline to the app.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityLogin login = launch(ActivityLogin.class);
        assertTrue(shown(login, R.id.login_finger));
        assertTrue(shown(login, R.id.btnOffline));
        // Back from the fingerprint view falls to the PIN view, which has its own offline button.
        login.onBackPressed();
        assertTrue(shown(login, R.id.login_pin));
        assertTrue(shown(login, R.id.btnOfflinePin));
        // The correct PIN while offline opens ActivityOffline, not ActivityMain.
        typePin(login, "1234");
        assertEquals(ActivityOffline.class.getName(), started(login));
    }

    @Test
    public void backTwiceLeaves() {
        ActivityLogin login = launch(ActivityLogin.class);
        // The first back press only warns; a second press right after it finishes the screen.
        login.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
