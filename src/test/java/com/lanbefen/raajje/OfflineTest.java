/*
 * Checks ActivityOffline, the SMS recharge form that the PIN view opens when offline. It covers
 * sending an encrypted SMS intent, field validation, the amount preview and calculator, contact
 * picking and the double-back exit. openOffline writes a stored login to prefs, removes the
 * network and enters the PIN, then keeps the opened screen in offline, which type, text and
 * process read, so each test calls it first. decode undoes the body's encoding so tests can
 * compare the plain command.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineTest extends AppTest {

    private ActivityOffline offline;

    /** A stored login with offline SMS recharge on, no network: the PIN view's offline entry opens the offline screen. */
    private ActivityOffline openOffline() {
        // A stored session with SMS support "1" is what makes the PIN view show btnOfflinePin.
        prefs.edit().putString("username", "Sam").putString("password", "secret1").putString("hash", "h1")
                .putString("pin_code", "1234").putBoolean("logged", true).putString("sms_support", "1").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityLogin login = launch(ActivityLogin.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnOfflinePin).getVisibility());
        typePin(login, "1234");
        offline = open(shadowOf(login).getNextStartedActivity(), ActivityOffline.class);
        return offline;
    }

    /** Types into a field; as with keys, that clears its error. */
    private void type(int id, String text) {
        ((EditText) offline.findViewById(id)).setError(null);
        ((EditText) offline.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) offline.findViewById(id)).getText().toString();
    }

    /** Fills the form (type = radio id or 0 for none), presses PROCESS; answers the error shown, or null. */
    private String process(int type, String number, String amount, String pin) {
        // Passing 0 keeps whichever radio is already checked.
        if (type != 0) {
            offline.findViewById(type).performClick();
        }
        type(R.id.rrb_number, number);
        type(R.id.rrb_amount, amount);
        type(R.id.rrb_pin, pin);
        offline.findViewById(R.id.btn_rrb_process).performClick();
        // Errors are read in the order number, amount, PIN, and only the first one found is
        // returned.
        for (int id : new int[]{R.id.rrb_number, R.id.rrb_amount, R.id.rrb_pin}) {
            CharSequence error = ((EditText) offline.findViewById(id)).getError();
            if (error != null) {
                return error.toString();
            }
        }
        return null;
    }

    /**
     * The body is URL-decoded, Base64-decoded to hex text, parsed to bytes, then AES/CBC decrypted
     * with a fixed key and IV.
     */
    private static String decode(String body) throws Exception {
        String hex = new String(Base64.decode(URLDecoder.decode(body, "UTF-8"), Base64.DEFAULT), StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("raajje-sms-gate1".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("raajje-sms-iv-01".getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    @Test
    public void sendOpensAnEncodedSmsToTheGateway() throws Exception {
        openOffline();
        // Raastas, 50 MVR to 7771234 with PIN 4455 passes every check.
        assertNull(process(R.id.radioRaastas, "7771234", "50", "4455"));
        assertTrue(dialogText().contains("Raastas\n50 MVR to 7771234"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        assertEquals("Your request has been sent!", dialogText());
        Intent sms = shadowOf(offline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:9955770", sms.getData().toString());
        String body = sms.getStringExtra("sms_body");
        // The body uses only URL-safe characters.
        assertTrue(body.matches("[A-Za-z0-9%._*-]+"));
        // The digest covers the lowercased username "sam", the password "secret1" and the PIN
        // "4455"; the command ends with a time such as 14:05:09 after ">".
        byte[] md5 = MessageDigest.getInstance("MD5").digest("samsecret14455".getBytes(StandardCharsets.UTF_8));
        assertTrue(decode(body).matches("RAASTAS 7771234 50 sam/" + HexFormat.of().formatHex(md5) + ">\\d\\d:\\d\\d:\\d\\d"));
        // All three fields are emptied after sending.
        assertEquals("", text(R.id.rrb_number) + text(R.id.rrb_amount) + text(R.id.rrb_pin));
    }

    @Test
    public void processRefusesWrongFields() {
        openOffline();
        // The first call picks Reload, and later calls pass 0 and keep it: 6 digits is too short,
        // an empty amount fails, PIN lengths 3 and 9 fall outside 4 to 8, and 7 is under the
        // Reload minimum of 8.
        assertEquals("Invalid mobile number", process(R.id.radioReload, "777123", "50", "4455"));
        assertEquals("Enter a valid amount", process(0, "7771234", "", "4455"));
        assertEquals("Minimum 4 Characters", process(0, "7771234", "50", "445"));
        assertEquals("Maximum 8 Characters", process(0, "7771234", "50", "445566778"));
        assertEquals("Minimum Reload amount is 8 MVR", process(0, "7771234", "7", "4455"));
        // Raastas has its own minimum: 10 is refused and 11 is the least allowed.
        assertEquals("Minimum Raastas amount is 11 MVR", process(R.id.radioRaastas, "7771234", "10", "4455"));
        // The two radios exclude each other, so checking Raastas unchecks Reload.
        offline.findViewById(R.id.radioRaastas).performClick();
        assertFalse(((RadioButton) offline.findViewById(R.id.radioReload)).isChecked());
        ((RadioButton) offline.findViewById(R.id.radioRaastas)).setChecked(false);
        // With neither radio checked, no field error is set, but a toast appears and no SMS
        // starts.
        assertNull(process(0, "7771234", "50", "4455"));
        assertEquals("Please select a Recharge Type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void previewShowsTheAmountAfterDeductionAndCalculatorCoversIt() {
        openOffline();
        offline.findViewById(R.id.radioReload).performClick();
        type(R.id.rrb_amount, "100");
        assertEquals(View.VISIBLE, offline.findViewById(R.id.gst_view).getVisibility());
        // 100 previews 94.34 and 106 previews 100.00, both consistent with dividing by 1.06 (100 /
        // 1.06 ≈ 94.34).
        assertEquals("You will receive 94.34 MVR", text(R.id.rrb_amount_receive));
        offline.findViewById(R.id.btn_recharge_calculate).performClick();
        assertEquals("106", text(R.id.rrb_amount));
        assertEquals("You will receive 100.00 MVR", text(R.id.rrb_amount_receive));
        type(R.id.rrb_amount, "5");
        // Below the minimum, the preview shows the minimum message in place of an amount.
        assertEquals("Minimum Reload amount is 8 MVR", text(R.id.rrb_amount_receive));
    }

    @Test
    public void contactPickFillsTheLastSevenDigits() {
        openOffline();
        offline.findViewById(R.id.btn_rrb_contact).performClick();
        // "+960 777-1234" reduces to its last seven digits, 7771234.
        pickContact(offline, "+960 777-1234");
        assertEquals("7771234", text(R.id.rrb_number));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        openOffline();
        // The first back press only warns; a second press right after it finishes the screen.
        offline.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }
}
