/*
 * Robolectric tests of the mobile package page reached from the home screen. They cover listing
 * each operator's packages in its own tab, reloading a list by swiping down, buying a package
 * through a confirm dialog, the checks made before that dialog, and filling the number from a
 * picked contact. Every test logs in as "ali" with a balance of 500 and opens the page through
 * openPage. Each then drives the views directly and reads results back from the stub server, the
 * stored preferences and the screen.
 */
package com.lanbefen.raajje;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackagesTest extends AppTest {

    /**
     * Activity under test, set by openPage; every helper below reads its views from it, so
     * openPage must run first.
     */
    private ActivityMain main;

    private void openPage() throws InterruptedException {
        main = loginToMain("ali", "secret1", 500);
        main.findViewById(R.id.home_package).performClick();
        // The page counts as ready only once both lists show a third row (position 2), so each
        // operator's list must hold at least three packages before any row is read or tapped.
        waitUntil(() -> item(R.id.rv_ooredoo, 2) != null && item(R.id.rv_dhiraagu, 2) != null);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View item(int listId, int position) {
        return itemAt((RecyclerView) main.findViewById(listId), main.findViewById(listId), position);
    }

    /** Name, amount, details and tag of a listed package. */
    private String row(int listId, int position) {
        View item = item(listId, position);
        // Joins the four texts with "|" so a single assertEquals checks a whole row, e.g. "Data
        // 1GB|30.00 MVR|1GB data, 3 days|Data".
        return text(item, R.id.package_message) + "|" + text(item, R.id.package_amount) + "|"
                + text(item, R.id.package_message_details) + "|" + text(item, R.id.package_tag);
    }

    private void tap(int listId, int position) {
        tapItem((RecyclerView) main.findViewById(listId), position);
    }

    private void showTab(String name) {
        ArrayList<View> tabs = new ArrayList<>();
        // Finds the tab by its visible text and clicks the first match, so the name must not
        // appear on any other view inside tab_packages.
        main.findViewById(R.id.tab_packages).findViewsWithText(tabs, name, View.FIND_VIEWS_WITH_TEXT);
        tabs.get(0).performClick();
        idle();
    }

    @Test
    public void tabsListTheirPackagesAndSwipeReloads() throws Exception {
        openPage();
        assertEquals("Data 1GB|30.00 MVR|1GB data, 3 days|Data", row(R.id.rv_ooredoo, 0));
        assertEquals("Voice 60|45.00 MVR|60 minutes to all networks, 7 days|Voice", row(R.id.rv_ooredoo, 2));
        assertTrue(main.findViewById(R.id.swipe_ooredoo).isShown());
        // Switching tabs swaps the visible list: the Dhiraagu swipe layout shows and the Ooredoo
        // one is hidden.
        showTab("DHIRAAGU");
        assertTrue(main.findViewById(R.id.swipe_dhiraagu).isShown());
        assertFalse(main.findViewById(R.id.swipe_ooredoo).isShown());
        assertEquals("SMS 100|20.00 MVR|100 local SMS, 30 days|SMS", row(R.id.rv_dhiraagu, 2));
        assertEquals(View.GONE, main.findViewById(R.id.noDhiraagu).getVisibility());

        // The server's Dhiraagu list is emptied before the swipe, so the reload must replace the
        // rows: the empty-list notice appears and no first row exists.
        server.data().getJSONObject("packages").put("dhiraagu", new JSONArray());
        // The 300 is multiplied by the display density so the drag covers the same physical length
        // at any screen density.
        touch(main.findViewById(R.id.swipe_dhiraagu), 20, 10, 0, 300 * main.getResources().getDisplayMetrics().density);
        idle();
        waitUntil(() -> main.findViewById(R.id.noDhiraagu).getVisibility() == View.VISIBLE);
        assertNull(item(R.id.rv_dhiraagu, 0));
    }

    @Test
    public void buyPackageOfEachOperator() throws Exception {
        openPage();
        EditText number = main.findViewById(R.id.package_number);
        String[] tabs = {"OOREDOO", "DHIRAAGU"};
        int[] lists = {R.id.rv_ooredoo, R.id.rv_dhiraagu};
        String[] names = {"Data 5GB", "Data 10GB"};
        String[] asks = {"Data 5GB, 100.00", "Data 10GB, 180.00"};
        String[] answers = {"Data 5GB (ooredoo) for 7771234: done.", "Data 10GB (dhiraagu) for 7771234: done."};
        // Runs the same purchase on both tabs, each time the second row (position 1): Data 5GB for
        // 100.00 on Ooredoo, then Data 10GB for 180.00 on Dhiraagu.
        for (int i = 0; i < 2; i++) {
            showTab(tabs[i]);
            tap(lists[i], 1);
            assertEquals(names[i], ((TextView) main.findViewById(R.id.package_name)).getText().toString());
            // The tapped row's card takes the layout_selected colour, marking the package the
            // button will buy.
            assertEquals(main.getColor(R.color.layout_selected),
                    ((ColorDrawable) item(lists[i], 1).findViewById(R.id.card_view_package).getBackground()).getColor());
            number.setText("7771234");
            main.findViewById(R.id.btn_package).performClick();
            assertEquals("Are you sure you want to Activate " + asks[i] + " MVR to 7771234?", dialogText());
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
            // Copied to a final local because the lambda cannot capture the changing loop index.
            final String answer = answers[i];
            waitUntil(() -> dialogText().equals(answer));
            // A finished purchase clears the number field.
            assertEquals("", number.getText().toString());
        }
        // Purchases are listed newest first, so after both buys index 0 holds the Dhiraagu one.
        assertEquals("Data 10GB 7771234", server.account("ali").purchases.get(0).message);
        // 500 - 100 - 180 leaves 220, and total_recharges reads 280, the sum of both buys; the
        // balance is mirrored in prefs and on the main screen.
        assertEquals("220.00", prefs.getString("balance", ""));
        assertEquals("280.00", prefs.getString("total_recharges", ""));
        assertEquals("220.00", ((TextView) main.findViewById(R.id.text_balance)).getText().toString());
    }

    @Test
    public void checksBeforeTheConfirmDialog() throws Exception {
        openPage();
        EditText number = main.findViewById(R.id.package_number);
        number.setText("7771234");
        main.findViewById(R.id.btn_package).performClick();
        // With no package tapped, the button only shows a toast.
        assertEquals("Please select a Packagee", ShadowToast.getTextOfLatestToast());
        tap(R.id.rv_ooredoo, 0);
        // After tapping the first Ooredoo package (Data 1GB, 30.00), a five-digit number is
        // refused on the field.
        number.setText("77712");
        main.findViewById(R.id.btn_package).performClick();
        assertEquals("Invalid mobile number", number.getError().toString());
        // Seven digits followed by spaces is refused too, so the number is not trimmed before the
        // check; no confirm dialog is open yet.
        number.setText("777123  ");
        main.findViewById(R.id.btn_package).performClick();
        assertEquals("Invalid mobile number", number.getError().toString());
        assertEquals("", dialogText());
        // A ten-digit number starting with 960 brings a verify dialog offering its last seven
        // digits; accepting it writes 7771234 into the field and goes straight on to the confirm
        // dialog.
        number.setText("9607771234");
        main.findViewById(R.id.btn_package).performClick();
        assertEquals("Number must be 7 digits. Is 7771234 the correct number?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_follow).performClick();
        assertEquals("7771234", number.getText().toString());
        assertEquals("Are you sure you want to Activate Data 1GB, 30.00 MVR to 7771234?", dialogText());
    }

    @Test
    public void contactPickFillsTheNumber() throws Exception {
        openPage();
        main.findViewById(R.id.btn_package_contacts).performClick();
        // "(960) 777-9876" is reduced to 7779876: the punctuation and the leading 960 are dropped.
        pickContact(main, "(960) 777-9876");
        assertEquals("7779876", ((EditText) main.findViewById(R.id.package_number)).getText().toString());
    }
}
