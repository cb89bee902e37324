package com.lanbefen.raajje;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MedianetTest extends AppTest {

    private ActivityMedianet openMedianet() throws InterruptedException {
        ActivityMain main = loginToMain("7770001", "pass1234", 1000);
        main.findViewById(R.id.home_medianet).performClick();
        return open(shadowOf(main).getNextStartedActivity(), ActivityMedianet.class);
    }

    private void type(ActivityMedianet screen, String account, String nid) {
        ((EditText) screen.findViewById(R.id.medianet_account)).setText(account);
        ((EditText) screen.findViewById(R.id.medianet_nid)).setText(nid);
    }

    private String text(ActivityMedianet screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void loadListsTheOwnersPackagesOrTheServersMessage() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        type(screen, "7654321", "A123456");
        screen.findViewById(R.id.btn_load).performClick();
        waitUntil(() -> dialogText().startsWith("No Medianet account 7654321"));
        type(screen, "1234567", "A123456");
        screen.findViewById(R.id.btn_load).performClick();
        waitUntil(() -> screen.packageItems.size() == 2);
        assertEquals("Aishath Ali", text(screen, R.id.medianet_owner));
        RecyclerView list = screen.findViewById(R.id.rv_medianet);
        ArrayList<android.view.View> found = new ArrayList<>();
        list.findViewsWithText(found, "480.00 MVR", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void activateTakesThePriceAndResetsTheForm() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Account Number", ((EditText) screen.findViewById(R.id.medianet_account)).getError().toString());
        assertEquals("Enter a valid ID Card Number", ((EditText) screen.findViewById(R.id.medianet_nid)).getError().toString());
        type(screen, "1234567", "A123456");
        screen.findViewById(R.id.btn_load).performClick();
        waitUntil(() -> screen.packageItems.size() == 2);
        screen.findViewById(R.id.btn_package).performClick();
        assertEquals("Enter a valid Account Number with ID Card Number and then select a Package.", dialogText());
        tapItem(screen.findViewById(R.id.rv_medianet), 1);
        assertEquals("Premium HD, 1 month", text(screen, R.id.medianet_pkg));
        assertEquals("1", screen.packageItems.get(1).getSelected());
        screen.findViewById(R.id.btn_package).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bt_follow).performClick();
        waitUntil(() -> dialogText().contains("Premium HD, 1 month"));
        assertEquals(520, server.account("7770001").balance, 0.001);
        assertEquals(0, screen.packageItems.size());
        assertEquals("Please select a package", text(screen, R.id.medianet_pkg));
        assertEquals("", text(screen, R.id.medianet_account));
    }

    @Test
    public void backAndUpOpenTheMainScreen() throws InterruptedException {
        ActivityMedianet screen = openMedianet();
        screen.onBackPressed();
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ArrayList<android.view.View> up = new ArrayList<>();
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((ImageButton) up.get(0)).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
