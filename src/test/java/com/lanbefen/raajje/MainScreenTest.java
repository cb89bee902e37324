/*
 * Checks ActivityMain after the inherited loginToMain has logged in. It covers the home figures,
 * refreshing account data from the stub server by a tap or a pull-down, the load_balance
 * broadcast, the page and screen buttons, sideways swipes and the double-back exit. Figures reach
 * prefs from the server at login and refresh, and the broadcast shows whatever prefs hold. Tests
 * therefore change the server or prefs first and then trigger the screen.
 */
package com.lanbefen.raajje;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void homeShowsFiguresThatLoginStored() throws Exception {
        // Login with a balance of 120 lands on page 0, and the untouched recharge and payment
        // totals read "0.00".
        ActivityMain main = loginToMain("7770001", "secret1", 120);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipe_home).getVisibility());
        assertEquals("120.00", text(main, R.id.text_balance));
        assertEquals("0.00", text(main, R.id.text_recharge));
        assertEquals("0.00", text(main, R.id.text_payment));
    }

    @Test
    public void refreshFetchesAccountAndBroadcastShowsStoredFigures() throws Exception {
        ActivityMain main = loginToMain("7770002", "secret2", 100);
        // A payment of 50 on a balance of 100 shows as 150.00 after the tap refresh, with payments
        // at 50.00.
        server.addPayment("7770002", 50, "BML");
        main.findViewById(R.id.home_account_number).performClick();
        waitUntil(() -> "Account details updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("150.00", text(main, R.id.text_balance));
        assertEquals("50.00", text(main, R.id.text_payment));

        server.addPayment("7770002", 25, "MIB");
        // The toast is cleared so the next wait cannot match the toast from the previous refresh.
        ShadowToast.reset();
        // The pull-down on the home view refreshes just as the tap does: 150 + 25 = 175, and
        // payments 50 + 25 = 75.
        touch(main.findViewById(R.id.swipe_home), 50, 10, 0, 300);
        waitUntil(() -> "Account details updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("175.00", text(main, R.id.text_balance));
        assertEquals("75.00", text(main, R.id.text_payment));

        // The broadcast shows the values written to prefs, not the server's figures.
        prefs.edit().putString("balance", "9.50").putString("total_recharges", "3.00").commit();
        main.sendBroadcast(new Intent("load_balance").setPackage(main.getPackageName()));
        idle();
        assertEquals("9.50", text(main, R.id.text_balance));
        assertEquals("3.00", text(main, R.id.text_recharge));

        // With the server down, the refresh reports failure and the balance keeps its last value.
        server.stop();
        main.findViewById(R.id.home_account_number).performClick();
        waitUntil(() -> "Account details update failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9.50", text(main, R.id.text_balance));
    }

    @Test
    public void accountAnswerAfterTheScreenClosedIsDropped() throws Exception {
        loginToMain("7770002", "secret2", 100);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // The request log is cleared so the helper only matches the account request made by this
        // click.
        server.requested.clear();
        main.get().findViewById(R.id.home_account_number).performClick();
        closeBeforeTheAnswer(main, "/api/account/");
    }

    @Test
    public void homeButtonsOpenPagesAndScreens() throws Exception {
        ActivityMain main = loginToMain("7770003", "secret3", 10);
        int[] pages = {R.id.home_add, R.id.home_recharge, R.id.home_package, R.id.home_history};
        for (int i = 0; i < pages.length; i++) {
            // Each click starts from home, so page i + 1 proves that button i moved the pager.
            main.viewPager.setCurrentItem(0);
            main.findViewById(pages[i]).performClick();
            assertEquals(i + 1, main.viewPager.getCurrentItem());
        }
        main.viewPager.setCurrentItem(0);
        // buttons and screens are matched by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.home_setting, R.id.home_schedule, R.id.home_gift, R.id.home_medianet, R.id.home_pubg};
        Class<?>[] screens = {ActivitySetting.class, ActivitySchedule.class, ActivityGift.class, ActivityMedianet.class,
                ActivityServices.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes each start, so every iteration checks only its own
            // button.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void addFundsPageShowsFundingDetails() throws Exception {
        ActivityMain main = loginToMain("7770004", "secret4", 10);
        main.findViewById(R.id.home_add).performClick();
        assertTrue(main.findViewById(R.id.add_account_name).isShown());
        assertEquals("Raajje Topup Pvt Ltd", text(main, R.id.add_account_name));
        assertEquals("7730000123456", text(main, R.id.add_account_number));
        // The funding remark asks for the logged-in username.
        assertTrue(text(main, R.id.add_bank_details).contains("write 7770004 in the remarks"));
    }

    @Test
    public void sidewaysSwipesTurnPages() throws Exception {
        // The flag is written before the login so the main screen is created with it.
        prefs.edit().putBoolean("nav_tabs", false).commit();
        ActivityMain main = loginToMain("7770007", "secret7", 10);
        // Starts on page 1, so two swipes in the same direction step back to 1 and then 0.
        main.findViewById(R.id.home_recharge).performClick();
        for (int page = 1; page >= 0; page--) {
            touch(main.viewPager, 60, 100, 200, 0);
            assertEquals(page, main.viewPager.getCurrentItem());
        }
        main.findViewById(R.id.home_schedule).performClick();
        ActivitySchedule schedule = open(shadowOf(main).getNextStartedActivity(), ActivitySchedule.class);
        // A swipe the other way on the schedule screen selects its second tab.
        touch(schedule.findViewById(R.id.viewpager), 260, 100, -200, 0);
        assertEquals("Schedule Package", ((Toolbar) schedule.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((ViewGroup) schedule.findViewById(R.id.tab_layout)).getChildAt(1).isSelected());
    }

    @Test
    public void backPressedTwiceLeaves() throws Exception {
        ActivityMain main = loginToMain("7770006", "secret6", 10);
        main.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waiting 6 seconds lets the exit window lapse, so the next press warns again instead of
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
