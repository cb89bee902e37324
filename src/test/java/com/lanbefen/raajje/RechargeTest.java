/*
 * Robolectric tests of the recharge page opened from the home screen. They cover each recharge
 * type sent to the stub server and its effect on the balance, the checks run before the confirm
 * dialog, the live amount preview and calculator button, bill look-up, and the national ID card
 * question for Ooredoo BillPay. They also cover an answer arriving after the screen closed and
 * contact picking. Most tests log in as "ali" with 500 and then work the radio buttons, the number
 * and amount fields and PROCESS, reading results from dialogs, the server's account record and the
 * preferences.
 */
package com.lanbefen.raajje;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class RechargeTest extends AppTest {

    /**
     * Activity under test, set by openPage or, in the closed-screen test, directly; field and text
     * read from it.
     */
    private ActivityMain main;

    private void openPage() throws InterruptedException {
        main = loginToMain("ali", "secret1", 500);
        main.findViewById(R.id.home_recharge).performClick();
        idle();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks the type, fills number and amount, PROCESS, and the confirm dialog's button; waits for the answer. */
    private void recharge(int type, String number, String amount) throws InterruptedException {
        main.findViewById(type).performClick();
        field(R.id.rrb_number).setText(number);
        field(R.id.rrb_amount).setText(amount);
        main.findViewById(R.id.btn_rrb_process).performClick();
        // The confirm dialog is kept so the wait below can tell the answer apart from it: the
        // condition holds only once a newer dialog with non-empty text is the latest.
        final Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm && !dialogText().isEmpty());
    }

    @Test
    public void rechargeOfEachTypeGoesToItsPathAndStoresTheBalance() throws Exception {
        openPage();
        // Eight recharge types, paired by index with the labels the answers use.
        int[] types = {R.id.radioRaastas, R.id.radioReload, R.id.radioBillPay, R.id.radioBillPayDhiraagu,
                R.id.radioDbills, R.id.radioSuper, R.id.radioCash, R.id.radiomCash};
        String[] labels = {"Raastas", "Reload", "Ooredoo BillPay", "Dhiraagu BillPay", "Dhiraagu Other", "SuperNet",
                "Dhiraagu Cash-in", "m-Faisaa Cash-in"};
        for (int i = 0; i < types.length; i++) {
            // Indexes 4 and 5 (Dhiraagu Other and SuperNet) take account numbers such as "AC-4";
            // the other types get mobile numbers 7771230 to 7771237.
            String number = i == 4 || i == 5 ? "AC-" + i : "777123" + i;
            recharge(types[i], number, "20");
            assertEquals("Success", dialogTitle());
            assertEquals(labels[i] + " of 20.00 MVR to " + number + ": done.", dialogText());
            // Index 0 holds the newest purchase, so each pass checks the recharge it just made;
            // the message is the label and the number joined by a space.
            assertEquals(labels[i] + " " + number, server.account("ali").purchases.get(0).message);
            // Both fields are cleared after each successful recharge.
            assertEquals("", field(R.id.rrb_number).getText().toString());
            assertEquals("", field(R.id.rrb_amount).getText().toString());
        }
        // Eight recharges of 20 take 160 from 500, leaving 340 on the server, in prefs and on the
        // main screen, with total_recharges at 160.
        assertEquals(340, server.account("ali").balance, 0.001);
        assertEquals("340.00", prefs.getString("balance", ""));
        assertEquals("160.00", prefs.getString("total_recharges", ""));
        assertEquals("340.00", ((TextView) main.findViewById(R.id.text_balance)).getText().toString());

        // 400 is more than the 340 left, so the server answers with an error and the stored
        // balance stays at 340.
        recharge(R.id.radioRaastas, "7771234", "400");
        assertEquals("Error", dialogTitle());
        assertEquals("Insufficient balance: this needs 400.00 MVR, your balance is 340.00 MVR.", dialogText());
        assertEquals("340.00", prefs.getString("balance", ""));
    }

    @Test
    public void checksBeforeTheConfirmDialog() throws Exception {
        openPage();
        EditText number = field(R.id.rrb_number);
        EditText amount = field(R.id.rrb_amount);
        View process = main.findViewById(R.id.btn_rrb_process);
        number.setText("7771234");
        amount.setText("20");
        process.performClick();
        // With no type selected, only a toast appears.
        assertEquals("Please select a Recharge Type", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.radioReload).performClick();
        // The number is checked before the amount: a five-digit number fails, then seven digits
        // with trailing spaces fail too.
        number.setText("77712");
        process.performClick();
        assertEquals("Invalid mobile number", number.getError().toString());
        number.setText("777123  ");
        process.performClick();
        assertEquals("Invalid mobile number", number.getError().toString());
        number.setText("7771234");
        // An empty amount is refused, then 7 is under Reload's minimum of 8.
        amount.setText("");
        process.performClick();
        assertEquals("Enter a valid amount", amount.getError().toString());
        amount.setText("7");
        process.performClick();
        assertEquals("Minimum Reload amount is 8 MVR", amount.getError().toString());
        // Raastas has its own minimum of 11, so 10 fails there, and no confirm dialog has opened
        // yet.
        main.findViewById(R.id.radioRaastas).performClick();
        amount.setText("10");
        process.performClick();
        assertEquals("Minimum Raastas amount is 11 MVR", amount.getError().toString());
        assertEquals("", dialogText());
        // Only the minimum is checked before the dialog: 99999999999, above the Raastas maximum
        // the preview reports, still reaches the confirm dialog with the amount as typed.
        amount.setText("99999999999");
        process.performClick();
        assertEquals("Are you sure you want to Raastas 99999999999 MVR to 7771234?", dialogText());

        amount.setText("20");
        // A ten-digit number starting with 960 first brings Verify Number; accepting it writes
        // 7771234 and then opens Process Recharge, which shows the amount unformatted as "20".
        number.setText("9607771234");
        process.performClick();
        assertEquals("Verify Number", dialogTitle());
        assertEquals("Number must be 7 digits. Is 7771234 the correct number?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        assertEquals("7771234", number.getText().toString());
        assertEquals("Process Recharge", dialogTitle());
        assertEquals("Are you sure you want to Raastas 20 MVR to 7771234?", dialogText());

        // Dhiraagu Other skips the mobile number check: "12" goes straight to the confirm dialog,
        // which names it Dhiraagu BillPay.
        main.findViewById(R.id.radioDbills).performClick();
        number.setText("12");
        process.performClick();
        assertEquals("Are you sure you want to Dhiraagu BillPay 20 MVR to 12?", dialogText());
    }

    @Test
    public void answerAfterTheScreenClosedIsDropped() throws Exception {
        // Logs in first so that a fresh ActivityMain can be built and set up here; this controller
        // is the screen handed to closeBeforeTheAnswer.
        loginToMain("ali", "secret1", 500);
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        main = screen.get();
        main.findViewById(R.id.home_recharge).performClick();
        main.findViewById(R.id.radioRaastas).performClick();
        field(R.id.rrb_number).setText("7771234");
        field(R.id.rrb_amount).setText("20");
        main.findViewById(R.id.btn_rrb_process).performClick();
        // The request log is emptied just before the confirm tap, so afterwards it holds only what
        // that tap sends.
        server.requested.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        closeBeforeTheAnswer(screen, "/api/raastas/");
        // The server still took the 20 MVR Raastas from 500, leaving 480.
        assertEquals(480, server.account("ali").balance, 0.001);
    }

    @Test
    public void amountPreviewAndCalculator() throws Exception {
        openPage();
        EditText amount = field(R.id.rrb_amount);
        main.findViewById(R.id.radioReload).performClick();
        // With Reload, 108 previews 100.00 and shows gst_view; these figures match dividing by
        // 1.08, as 49 later previews 45.37.
        amount.setText("108");
        assertEquals("You will receive 100.00 MVR", text(R.id.rrb_amount_receive));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gst_view).getVisibility());
        // An out-of-range amount replaces the preview with the limit: Reload below 8, Raastas
        // above 1000, Ooredoo BillPay below 20 or above 7000.
        amount.setText("5");
        assertEquals("Minimum Reload amount is 8 MVR", text(R.id.rrb_amount_receive));
        main.findViewById(R.id.radioRaastas).performClick();
        amount.setText("1001");
        assertEquals("Maximum Raastas amount is 1000 MVR", text(R.id.rrb_amount_receive));
        main.findViewById(R.id.radioBillPay).performClick();
        amount.setText("19");
        assertEquals("Minimum Ooredoo BillPay amount is 20 MVR", text(R.id.rrb_amount_receive));
        amount.setText("99999999999");
        assertEquals("Maximum Ooredoo BillPay amount is 7000 MVR", text(R.id.rrb_amount_receive));
        amount.setText("100");
        // Ooredoo BillPay hides gst_view, and the calculator leaves its 100 unchanged.
        assertEquals(View.GONE, main.findViewById(R.id.gst_view).getVisibility());

        main.findViewById(R.id.btn_recharge_calculate).performClick();
        assertEquals("100", amount.getText().toString());
        main.findViewById(R.id.radioReload).performClick();
        // On Reload the calculator turns 100 into 108, whose preview is again 100.00. For 45 it
        // gives 49: 45 x 1.08 = 48.6, raised to the next whole amount, which previews 45.37.
        main.findViewById(R.id.btn_recharge_calculate).performClick();
        assertEquals("108", amount.getText().toString());
        assertEquals("You will receive 100.00 MVR", text(R.id.rrb_amount_receive));
        amount.setText("45");
        main.findViewById(R.id.btn_recharge_calculate).performClick();
        assertEquals("49", amount.getText().toString());
        assertEquals("You will receive 45.37 MVR", text(R.id.rrb_amount_receive));
    }

    @Test
    public void billLookUpShowsTheBillOfTheNumber() throws Exception {
        openPage();
        // Bill types, each paired by index with a number and the bill the server reports for it.
        int[] types = {R.id.radioBillPay, R.id.radioBillPayDhiraagu, R.id.radioDbills, R.id.radioSuper};
        String[] numbers = {"9775555", "7779876", "ACC10023", "SN45678"};
        String[] bills = {"Mariyam Shifa: 120.00 MVR due", "Hussain Rasheed: 410.00 MVR due",
                "Island Cafe: 999.00 MVR due", "Fathimath Zara: 650.00 MVR due"};
        for (int i = 0; i < types.length; i++) {
            main.findViewById(types[i]).performClick();
            field(R.id.rrb_number).setText(numbers[i]);
            // The bill button shows once a number is typed for these types.
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnBillView).getVisibility());
            main.findViewById(R.id.btnBillView).performClick();
            final String bill = bills[i];
            // Waits for both the bill text and the bill panel, since both change only after the
            // look-up answers.
            waitUntil(() -> text(R.id.rrb_amount_bill).equals(bill)
                    && main.findViewById(R.id.bill_view).getVisibility() == View.VISIBLE);
        }
        // For the short number "SN45" the panel is already hidden right after the tap, without
        // waiting on the server.
        field(R.id.rrb_number).setText("SN45");
        main.findViewById(R.id.btnBillView).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.bill_view).getVisibility());
    }

    /** Ooredoo BillPay of 100 to 9771234, answering the national ID card question with this ID; the answer shown. */
    private String payWithId(String id) throws InterruptedException {
        main.findViewById(R.id.radioBillPay).performClick();
        field(R.id.rrb_number).setText("9771234");
        field(R.id.rrb_amount).setText("100");
        main.findViewById(R.id.btn_rrb_process).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        // The question reuses the txt_bml_name field; waiting for that field skips the confirm
        // dialog, which is still the latest just after the tap.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_bml_name) != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("National ID Card", dialogTitle());
        ((EditText) ask.findViewById(R.id.txt_bml_name)).setText(id);
        ask.findViewById(R.id.bt_bml_update).performClick();
        waitUntil(() -> !dialogText().isEmpty());
        // Title and text are joined, e.g. "Error: ..." or "Success: ...".
        return dialogTitle() + ": " + dialogText();
    }

    @Test
    public void ooredooBillPayAsksForTheNationalIdCard() throws Exception {
        openPage();
        // The mismatched ID charges nothing. Only the accepted payment takes 100 from 500, leaving
        // 400, and clears the number field.
        assertEquals("Error: The national ID card number does not match the owner of 9771234.", payWithId("A999999"));
        assertEquals("Success: Ooredoo BillPay of 100.00 MVR to 9771234: done.", payWithId("A234567"));
        assertEquals("400.00", prefs.getString("balance", ""));
        assertEquals("", field(R.id.rrb_number).getText().toString());
    }

    @Test
    public void contactPickPutsTheLastSevenDigits() throws Exception {
        openPage();
        main.findViewById(R.id.btn_rrb_contact).performClick();
        // "+960 777-1234" is reduced to its last seven digits.
        pickContact(main, "+960 777-1234");
        assertEquals("7771234", field(R.id.rrb_number).getText().toString());
    }
}
