/*
 * Checks ActivityMedianet, opened from the main screen. It covers loading an account's packages by
 * account and ID card number, field checks, buying a package that debits the balance and clears
 * the form, answers that carry no message, and back and up navigation. openMedianet logs in with a
 * balance of 1000 and follows the start made by home_medianet. load fills both fields and presses
 * load without waiting, so each test then waits on packageItems or on the dialog text.
 */
package com.lanbefen.raajje;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MedianetTest extends AppTest {

    private ActivityMedianet openMedianet() throws InterruptedException {
        ActivityMain main = loginToMain("7770001", "pass1234", 1000);
        main.findViewById(R.id.home_medianet).performClick();
        return open(shadowOf(main).getNextStartedActivity(), ActivityMedianet.class);
    }

    private void load(ActivityMedianet screen, String account, String nid) {
        ((EditText) screen.findViewById(R.id.medianet_account)).setText(account);
        ((EditText) screen.findViewById(R.id.medianet_nid)).setText(nid);
        screen.findViewById(R.id.btn_load).performClick();
    }

    @Test
    public void loadListsTheOwnersPackagesOrTheServersMessage() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        load(screen, "7654321", "A123456");
        // An unknown account yields the server's own message in a dialog.
        waitUntil(() -> dialogText().equals("No Medianet account 7654321 with that ID card number."));
        load(screen, "1234567", "A123456");
        waitUntil(() -> screen.packageItems.size() == 2);
        assertEquals("Aishath Ali", text(screen, R.id.medianet_owner));
        ArrayList<View> prices = new ArrayList<>();
        // Exactly one view in the list shows the 480.00 price.
        screen.findViewById(R.id.rv_medianet).findViewsWithText(prices, "480.00 MVR", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, prices.size());
    }

    @Test
    public void activateTakesThePriceAndResetsTheForm() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        // With both fields empty, both errors are set by a single press.
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Account Number", ((EditText) screen.findViewById(R.id.medianet_account)).getError().toString());
        assertEquals("Enter a valid ID Card Number", ((EditText) screen.findViewById(R.id.medianet_nid)).getError().toString());
        load(screen, "1234567", "A123456");
        waitUntil(() -> screen.packageItems.size() == 2);
        // Packages loaded but none chosen gives a dialog, not field errors.
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Account Number with ID Card Number and then select a Package.", dialogText());
        tapItem(screen.findViewById(R.id.rv_medianet), 1);
        assertEquals("Premium HD, 1 month", text(screen, R.id.medianet_pkg));
        // Tapping row 1 marks that item selected with "1".
        assertEquals("1", screen.packageItems.get(1).getSelected());
        screen.findViewById(R.id.btn_package).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> dialogText().startsWith("Premium HD, 1 month on Medianet 1234567"));
        // Starting from 1000 and spending 480 leaves 520.
        assertEquals(520, server.account("7770001").balance, 0.001);
        assertEquals(0, screen.packageItems.size());
        assertEquals("Please select a package", text(screen, R.id.medianet_pkg));
        assertEquals("", text(screen, R.id.medianet_account));
    }

    @Test
    public void answersWithoutAMessageEndTheWait() throws Exception {
        ActivityMedianet screen = openMedianet();
        load(screen, "1234567", "A123456");
        waitUntil(() -> screen.packageItems.size() == 2);
        tapItem(screen.findViewById(R.id.rv_medianet), 1);
        // answerAll sets the stub's answer to a bare status with no message: status 1 brings the
        // default success text and clears the form, status 0 the default error.
        answerAll("[{\"status\":1}]");
        screen.findViewById(R.id.btn_package).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> dialogText().equals("Your request has been processed!"));
        assertEquals("", text(screen, R.id.medianet_account));
        answerAll("[{\"status\":0}]");
        load(screen, "1234567", "A123456");
        waitUntil(() -> dialogText().equals("Something went wrong!"));
        // After the error, the progress dialog has been dismissed.
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void backAndUpOpenTheMainScreen() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        screen.onBackPressed();
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's up button is found by its content description because it has no id here.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
