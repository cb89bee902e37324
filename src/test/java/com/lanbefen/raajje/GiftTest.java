/*
 * Exercises the gift card screen end to end against the test server: each test logs in account
 * 7770003, opens the screen from home or builds it directly, then taps categories and cards with
 * real touch events and reads back the lists, dialogs, clipboard and server account. openGifts
 * waits until the first category's two iTunes cards are listed, so a test starts from a loaded
 * screen; buy and openCategory likewise wait on the answer each tap brings.
 */
package com.lanbefen.raajje;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GiftTest extends AppTest {

    private ActivityGift openGifts(double balance) throws InterruptedException {
        ActivityMain main = loginToMain("7770003", "pass1234", balance);
        main.findViewById(R.id.home_gift).performClick();
        ActivityGift screen = open(shadowOf(main).getNextStartedActivity(), ActivityGift.class);
        waitUntil(() -> cards(screen).equals("iTunes 10 USD, iTunes 25 USD"));
        return screen;
    }

    /** The names of the gift cards listed. */
    private String cards(ActivityGift screen) {
        RecyclerView list = screen.findViewById(R.id.rv_Gift);
        StringBuilder names = new StringBuilder();
        // Walks positions from 0 until itemAt finds no laid-out child, so an empty category gives
        // the empty string and only items in view are counted.
        for (int i = 0; itemAt(list, list, i) != null; i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) itemAt(list, list, i).findViewById(R.id.package_message)).getText());
        }
        return names.toString();
    }

    /** Taps a gift card and BUY in the dialog that asks, then waits for the answer. */
    private void buy(ActivityGift screen, String answer) throws InterruptedException {
        tapItem(screen.findViewById(R.id.rv_Gift), 0);
        assertEquals("Buy Gift Card", dialogTitle());
        // bt_follow is the dialog's BUY button; the wait then polls until the dialog shown last
        // carries exactly the expected message.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> dialogText().equals(answer));
    }

    private void openCategory(ActivityGift screen, int position, String cards) throws InterruptedException {
        tapItem(screen.findViewById(R.id.rv_GiftCat), position);
        waitUntil(() -> cards(screen).equals(cards));
    }

    @Test
    public void offlineOrClosedScreenTakesItsLoads() throws InterruptedException {
        loginToMain("7770003", "pass1234", 0);
        server.requested.clear();
        // A screen closed while its category request is out must take the late answer without
        // failing; then, with no active network, a new screen shows its no-internet view instead
        // of loading.
        closeBeforeTheAnswer(Robolectric.buildActivity(ActivityGift.class).setup(), "/api/gift_category/");
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityGift screen = launch(ActivityGift.class);
        assertTrue(screen.findViewById(R.id.noGiftInternet).isShown());
    }

    @Test
    public void categoriesListTheirGiftCards() throws InterruptedException {
        ActivityGift screen = openGifts(0);
        RecyclerView categories = screen.findViewById(R.id.rv_GiftCat);
        // Three categories are listed: positions 0 to 2 have views and 3 has none; the first,
        // iTunes, is selected and names the screen.
        assertNotNull(itemAt(categories, categories, 2));
        assertNull(itemAt(categories, categories, 3));
        assertEquals("iTunes", screen.getTitle().toString());
        openCategory(screen, 1, "Google Play 10 USD");
        assertEquals("Google Play", screen.getTitle().toString());
    }

    @Test
    public void buyingHandsOutACodeToCopy() throws InterruptedException {
        ActivityGift screen = openGifts(200);
        buy(screen, "Your iTunes 10 USD code: ITN-4F7Q-22XA");
        assertEquals("Gift Card", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ITN-4F7Q-22XA", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied to clipboard", ShadowToast.getTextOfLatestToast());
        // Starting at 200 and ending at 35 means the iTunes 10 USD card costs 165, which is why
        // the second purchase is refused: it needs 165.00 and the balance is 35.00.
        assertEquals(35, server.account("7770003").balance, 0.001);
        buy(screen, "Insufficient balance: this needs 165.00 MVR, your balance is 35.00 MVR.");
        assertEquals("Error", dialogTitle());
    }

    @Test
    public void emptyCategoryOffersNotifyMe() throws InterruptedException {
        ActivityGift screen = openGifts(0);
        // Position 2 is the Steam category, which lists no cards, so the expected names are empty.
        openCategory(screen, 2, "");
        waitUntil(() -> screen.findViewById(R.id.bt_notify).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noGift).getVisibility());
        screen.findViewById(R.id.bt_notify).performClick();
        waitUntil(() -> dialogText().equals("We will let you know when Steam gift cards are available."));
        // Tapping notify records the category code on the server account.
        assertEquals("[steam]", server.account("7770003").notifyMe.toString());
    }

    @Test
    public void serverNoticeShows() throws Exception {
        server.setNotice("gift", "Steam cards are back next week");
        ActivityGift screen = openGifts(0);
        waitUntil(() -> screen.findViewById(R.id.gift_error).getVisibility() == View.VISIBLE);
        assertEquals("Steam cards are back next week", text(screen, R.id.gift_error));
    }
}
