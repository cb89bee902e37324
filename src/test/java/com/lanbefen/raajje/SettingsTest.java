/*
 * Robolectric tests of the settings screen opened from main after logging in as "sam" with 50.
 * They cover dialogs for the bank account names, SMS PIN, password and app PIN code, switches
 * saved on the server, switches kept only on the phone, dark mode, and back navigation. fill
 * drives each dialog. reopen launches a fresh ActivitySetting so tests can check what the screen
 * reads back from stored state.
 */
package com.lanbefen.raajje;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Current settings screen: openSettings sets it and reopen replaces it; fill and switchOf read
     * their views from it.
     */
    private ActivitySetting settings;

    private ActivitySetting openSettings() throws InterruptedException {
        ActivityMain main = loginToMain("sam", "secret1", 50);
        main.findViewById(R.id.home_setting).performClick();
        settings = open(shadowOf(main).getNextStartedActivity(), ActivitySetting.class);
        return settings;
    }

    private ActivitySetting reopen() {
        // Launched directly, not from main, so the new screen shows only what it reads back.
        settings = launch(ActivitySetting.class);
        return settings;
    }

    /** Opens a settings row's dialog, types the texts into its fields and presses its button. */
    private Dialog fill(int row, int button, int[] fields, String... texts) {
        settings.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Texts pair with fields by index, so at least as many texts as fields must be given.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.findViewById(button).performClick();
        // Settles after the press so field errors and local dialogs are already showing when the
        // dialog is returned.
        idle();
        return dialog;
    }

    private String error(Dialog dialog, int field) {
        CharSequence error = ((EditText) dialog.findViewById(field)).getError();
        // Null when the field has no error, so callers can tell no error from an empty one.
        return error == null ? null : error.toString();
    }

    private String toastText() {
        // Reads the text from the toast's own view through its message id, so the toast must carry
        // a view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private CompoundButton switchOf(int id) {
        return settings.findViewById(id);
    }

    @Test
    public void bankAccountNamesAreStoredOnTheServer() throws Exception {
        openSettings();
        fill(R.id.setting_bmlName, R.id.bt_bml_update, new int[]{R.id.txt_bml_name}, "Sam Ahmed");
        waitUntil(() -> dialogText().equals("Your BML account name is now Sam Ahmed."));
        // The same dialog layout serves the MIB name, titled differently; both names end up on the
        // server.
        Dialog dialog = fill(R.id.setting_mibName, R.id.bt_bml_update, new int[]{R.id.txt_bml_name}, "S Ahmed");
        assertEquals("MIB Account Name", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        waitUntil(() -> dialogText().equals("Your MIB account name is now S Ahmed."));
        assertEquals("Sam Ahmed", server.account("sam").bmlName);
        assertEquals("S Ahmed", server.account("sam").mibName);
    }

    @Test
    public void smsPinIsCheckedStoredAndLogsOut() throws Exception {
        openSettings();
        int[] pin = {R.id.txt_bml_name};
        // Lengths 3 and 9 fall outside 4 to 8 and are refused on the field, so the server's PIN
        // stays empty.
        assertEquals("Minimum 4 Characters", error(fill(R.id.setting_smsPin, R.id.bt_bml_update, pin, "123"), pin[0]));
        assertEquals("Maximum 8 Characters", error(fill(R.id.setting_smsPin, R.id.bt_bml_update, pin, "123456789"), pin[0]));
        assertEquals("", server.account("sam").smsPin);
        // A valid PIN is saved, then settings finishes and starts ActivityLogin with LOGOUT "1",
        // and the logged flag is cleared.
        fill(R.id.setting_smsPin, R.id.bt_bml_update, pin, "4455");
        waitUntil(() -> settings.isFinishing());
        assertEquals("4455", server.account("sam").smsPin);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("LOGOUT"));
        assertFalse(prefs.getBoolean("logged", true));
    }

    @Test
    public void passwordChangeChecksTheCurrentOneAndLogsOut() throws Exception {
        openSettings();
        int[] fields = {R.id.user_password, R.id.user_password_new};
        Dialog dialog = fill(R.id.setting_password, R.id.bt_password_update, fields, "secret1", "");
        // A blank new password is refused on the field.
        assertEquals("Password cannot be blank", error(dialog, R.id.user_password_new));
        fill(R.id.setting_password, R.id.bt_password_update, fields, "wrong", "newpass");
        // A wrong current password is refused by the server, leaving the password unchanged.
        waitUntil(() -> dialogText().equals("Your current password is incorrect."));
        assertEquals("secret1", server.account("sam").password);
        fill(R.id.setting_password, R.id.bt_password_update, fields, "secret1", "newpass");
        waitUntil(() -> settings.isFinishing());
        assertEquals("newpass", server.account("sam").password);
        // Neither password appears in any URL the server received.
        assertTrue(server.requested.stream().noneMatch(url -> url.contains("secret1") || url.contains("newpass")));
        ActivityLogin login = open(shadowOf(settings).getNextStartedActivity(), ActivityLogin.class);
        // The login screen started after the change keeps "sam" as the username and shows
        // login_view.
        assertEquals("sam", ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void appPinCodeChangeNeedsTheCurrentPinAndFourDigits() throws Exception {
        openSettings();
        int[] fields = {R.id.user_password, R.id.user_password_new};
        Dialog dialog = fill(R.id.setting_pincode, R.id.bt_password_update, fields, "9999", "5678");
        // A wrong current PIN is marked on the field. With the right one, 1234, "56a8" still fails
        // as not all digits, and 5678 is saved to pin_code.
        assertEquals("Invalid Pin Code", error(dialog, R.id.user_password));
        fill(R.id.setting_pincode, R.id.bt_password_update, fields, "1234", "56a8");
        assertEquals("Failed to update Pin Code", dialogText());
        fill(R.id.setting_pincode, R.id.bt_password_update, fields, "1234", "5678");
        assertEquals("Pin Code has been updated", dialogText());
        assertEquals("5678", prefs.getString("pin_code", ""));
    }

    @Test
    public void serverKeptSwitchesFollowTheServer() throws Exception {
        openSettings();
        ApiServer.Account sam = server.account("sam");
        switchOf(R.id.offline_status).performClick();
        // The offline switch must reach both the server and prefs, so the test waits on each.
        waitUntil(() -> "1".equals(sam.smsSupport));
        waitUntil(() -> "1".equals(prefs.getString("sms_support", "")));
        assertEquals("Offline SMS recharge enabled.", toastText());
        // Notifications start on; turning them off sets "0" in prefs and on the server.
        assertTrue(switchOf(R.id.notification_status).isChecked());
        switchOf(R.id.notification_status).performClick();
        waitUntil(() -> "0".equals(prefs.getString("notification_support", "")));
        assertEquals("0", sam.notificationSupport);
        assertEquals("SMS notifications disabled.", toastText());
        switchOf(R.id.push_notification_status).performClick();
        waitUntil(() -> "0".equals(prefs.getString("push_notification_support", "")));
        assertEquals("0", sam.pushSupport);
        assertEquals("Push notifications disabled.", toastText());
        // A fresh screen reads back all three states.
        reopen();
        assertTrue(switchOf(R.id.offline_status).isChecked());
        assertFalse(switchOf(R.id.notification_status).isChecked());
        assertFalse(switchOf(R.id.push_notification_status).isChecked());
    }

    @Test
    public void phoneKeptSwitchesAreStoredAndReadBack() throws Exception {
        openSettings();
        // The fingerprint row stays hidden until hardware is detected with one fingerprint
        // enrolled; reopen is needed for the screen to see the change.
        assertEquals(View.GONE, settings.findViewById(R.id.viewSettingFinger).getVisibility());
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        reopen();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewSettingFinger).getVisibility());
        switchOf(R.id.btnSettingNav).performClick();
        switchOf(R.id.btnSettingNavBar).performClick();
        switchOf(R.id.btnSettingAuto).performClick();
        assertTrue(prefs.getBoolean("auto_login", false));
        // While auto login is on, the fingerprint switch is unchecked and unclickable with pref
        // false; turning auto login off makes it clickable again.
        assertFalse(switchOf(R.id.btnSettingFinger).isChecked());
        assertFalse(switchOf(R.id.btnSettingFinger).isClickable());
        assertFalse(prefs.getBoolean("finger", true));
        switchOf(R.id.btnSettingAuto).performClick();
        assertTrue(switchOf(R.id.btnSettingFinger).isClickable());
        switchOf(R.id.btnSettingFinger).performClick();
        assertTrue(prefs.getBoolean("finger", false));
        // The theme switch stores dark_mode and starts ActivityMain with THEME_SWITCH "1"; on that
        // screen tab_layout is GONE, with btnSettingNav now off.
        switchOf(R.id.btnSettingTheme).performClick();
        assertTrue(prefs.getBoolean("dark_mode", false));
        Intent themed = shadowOf(settings).getNextStartedActivity();
        assertEquals("1", themed.getStringExtra("THEME_SWITCH"));
        ActivityMain main = open(themed, ActivityMain.class);
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        reopen();
        // Each switch reads back as left: Nav off, NavBar on, Auto off after two clicks,
        // fingerprint on, theme on.
        assertFalse(switchOf(R.id.btnSettingNav).isChecked());
        assertTrue(switchOf(R.id.btnSettingNavBar).isChecked());
        assertFalse(switchOf(R.id.btnSettingAuto).isChecked());
        assertTrue(switchOf(R.id.btnSettingFinger).isChecked());
        assertTrue(switchOf(R.id.btnSettingTheme).isChecked());
    }

    @Test
    public void darkModeSwitchTurnsTheReopenedMainScreenDarkAndBack() throws Exception {
        openSettings();
        // The first click turns dark mode on (root 0xFF121212), the second off (0xFFF5F5F5);
        // reopen between clicks gives the next click a fresh screen.
        for (int background : new int[]{0xFF121212, 0xFFF5F5F5}) {
            switchOf(R.id.btnSettingTheme).performClick();
            ActivityMain main = open(shadowOf(settings).getNextStartedActivity(), ActivityMain.class);
            View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(background, ((ColorDrawable) root.getBackground()).getColor());
            reopen();
        }
    }

    @Test
    public void backOpensTheMainScreen() throws Exception {
        openSettings();
        // Back finishes settings and starts ActivityMain.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        open(shadowOf(settings).getNextStartedActivity(), ActivityMain.class);
    }
}
