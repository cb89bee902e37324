/*
 * Robolectric tests of the game top-up screen opened from the home_pubg button after logging in as
 * "7770002" with 100. They cover switching categories, the checks on an order, input checks
 * without a network, a server notice, and reloading by swipe. screen.packages holds the loaded
 * list, so tests wait on its size rather than on a delay.
 */
package com.lanbefen.raajje;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTest {

    private ActivityServices openServices() throws InterruptedException {
        ActivityMain main = loginToMain("7770002", "pass1234", 100);
        main.findViewById(R.id.home_pubg).performClick();
        ActivityServices screen = open(shadowOf(main).getNextStartedActivity(), ActivityServices.class);
        // The first category holds two packages; the screen is returned only once both are loaded.
        waitUntil(() -> screen.packages.size() == 2);
        return screen;
    }

    /**
     * Types the player ID, taps the package row and presses the order button; the answer comes
     * later, so callers wait on the dialog text.
     */
    private void order(ActivityServices screen, String player, int position) {
        ((EditText) screen.findViewById(R.id.input_1)).setText(player);
        tapItem(screen.findViewById(R.id.rv_medianet), position);
        screen.findViewById(R.id.btn_package).performClick();
    }

    @Test
    public void categoriesShowTheirPackagesAndInputs() throws InterruptedException {
        ActivityServices screen = openServices();
        assertEquals("PUBG Mobile", screen.getTitle().toString());
        assertEquals("60 UC", screen.packages.get(0).getName());
        assertEquals(View.GONE, screen.findViewById(R.id.holdInput2).getVisibility());
        // Tapping the second category loads its single package and shows the second input, hinted
        // Zone ID, which the first category hides.
        tapItem(screen.findViewById(R.id.rv_GiftCat), 1);
        waitUntil(() -> screen.packages.size() == 1);
        assertEquals("Mobile Legends", screen.getTitle().toString());
        assertEquals("86 Diamonds", screen.packages.get(0).getName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.holdInput2).getVisibility());
        assertEquals("Zone ID", ((EditText) screen.findViewById(R.id.input_2)).getHint().toString());
    }

    @Test
    public void orderChecksThePlayerThenTakesThePrice() throws InterruptedException {
        ActivityServices screen = openServices();
        // Pressing with nothing entered brings a dialog asking for both inputs.
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Player ID and then select a Package.", dialogText());
        // The server refuses player 5000000000; the test waits for the list to hold two packages
        // again before ordering for a valid player.
        order(screen, "5000000000", 1);
        waitUntil(() -> dialogText().equals("Please enter a valid Player ID."));
        waitUntil(() -> screen.packages.size() == 2);
        order(screen, "5123456789", 1);
        // The player name ShadowHunter is not typed, so it comes from the server's answer and is
        // shown with the ID before confirming.
        waitUntil(() -> dialogText().equals("Order 325 UC for ShadowHunter (5123456789) at 80.00 MVR?"));
        assertEquals("Order PUBG Mobile", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> dialogText().equals("325 UC for ShadowHunter (5123456789): done."));
        // 100 - 80 leaves 20, and both the player field and the package field are reset.
        assertEquals(20, server.account("7770002").balance, 0.001);
        assertEquals("", text(screen, R.id.input_1));
        assertEquals("Please select a package", text(screen, R.id.input_package));
    }

    @Test
    public void offlineScreenChecksInputs() throws Exception {
        loginToMain("7770002", "pass1234", 100);
        // With no active network the screen is launched directly, and the inputs are still checked
        // on the press.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityServices screen = launch(ActivityServices.class);
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Player ID", ((EditText) screen.findViewById(R.id.input_1)).getError().toString());
        assertEquals("Enter a valid Player ID and then select a Package.", dialogText());
    }

    @Test
    public void serverNoticeShowsAboveTheList() throws Exception {
        // The notice is set before the screen opens so it arrives with the first load.
        server.setNotice("service", "PUBG top-ups are delayed today");
        ActivityServices screen = openServices();
        waitUntil(() -> screen.findViewById(R.id.service_error).getVisibility() == View.VISIBLE);
        assertEquals("PUBG top-ups are delayed today", text(screen, R.id.service_error));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.service_error_layout).getVisibility());
    }

    @Test
    public void swipingDownReloadsThePackages() throws Exception {
        ActivityServices screen = openServices();
        // Adds a third package, 660 UC at 160, to the first service on the stub server.
        server.data().getJSONArray("services").getJSONObject(0).getJSONArray("packages").put(new JSONObject()
                .put("code", "UC660").put("name", "660 UC").put("price", 160).put("details", "660 UC"));
        touch(screen.findViewById(R.id.swipe_services), 20, 10, 0, 200 * screen.getResources().getDisplayMetrics().density);
        // The swipe reloads the list, and the new package comes last, at index 2.
        waitUntil(() -> screen.packages.size() == 3);
        assertEquals("660 UC", screen.packages.get(2).getName());
    }
}
