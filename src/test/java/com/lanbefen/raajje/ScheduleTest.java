/*
 * Robolectric tests of the schedule screen that ActivityMain starts from its home_schedule button.
 * They cover scheduling a recharge, scheduling a package tapped in the Dhiraagu list, listing
 * stored tasks, and switching pages by tab. Each test opens the screen through openSchedule, then
 * checks the answer dialog and the JSON task the stub server stored for "ali".
 */
package com.lanbefen.raajje;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTest {

    /**
     * ISO yyyy-MM-dd form of the day after the test object is created; it is typed into date
     * fields and expected back in the answers.
     */
    private final String tomorrow = LocalDate.now().plusDays(1).toString();

    private ActivitySchedule openSchedule(ActivityMain main) {
        main.findViewById(R.id.home_schedule).performClick();
        // Opens ActivitySchedule from the intent that the home button made ActivityMain start.
        return open(shadowOf(main).getNextStartedActivity(), ActivitySchedule.class);
    }

    private static void type(ActivitySchedule s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    private static ArrayList<View> texts(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches by case-insensitive containment, so "MVR to 7770000" finds the text of
        // both task rows.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void tab(ActivitySchedule s, int tabLayout, int index) {
        ((ViewGroup) s.findViewById(tabLayout)).getChildAt(index).performClick();
    }

    @Test
    public void schedulesRechargeFromTodayOn() throws Exception {
        ActivitySchedule s = openSchedule(loginToMain("ali", "secret1", 500));
        s.findViewById(R.id.schedule_reload).performClick();
        type(s, R.id.schedule_number, "7771234");
        type(s, R.id.schedule_amount, "50");
        // A date before today is refused, and nothing is stored on the server.
        type(s, R.id.schedule_date, LocalDate.now().minusDays(1).toString());
        s.findViewById(R.id.btn_schedule).performClick();
        waitUntil(() -> !dialogText().isEmpty());
        assertEquals("Choose a date from today on.", dialogText());
        assertEquals(0, server.account("ali").schedules.size());

        type(s, R.id.schedule_date, tomorrow);
        // The repeat option makes the stored task carry repeat "1" and the answer read "Repeats
        // from".
        s.findViewById(R.id.schedule_repeat).performClick();
        s.findViewById(R.id.btn_schedule).performClick();
        waitUntil(() -> dialogText().startsWith("Scheduled"));
        assertEquals("Scheduled: Reload of 50.00 MVR to 7771234. Repeats from " + tomorrow + ".", dialogText());
        JSONObject stored = server.account("ali").schedules.get(0);
        // Fields joined with spaces; the amount is stored with two decimals.
        assertEquals("recharge reload 7771234 50.00 1", stored.getString("type") + " " + stored.getString("operator") + " "
                + stored.getString("number") + " " + stored.getString("amount") + " " + stored.getString("repeat"));
    }

    @Test
    public void schedulesPackageTappedInDhiraaguList() throws Exception {
        ActivitySchedule s = openSchedule(loginToMain("ali", "secret1", 500));
        // Page 1 of the main tabs is Schedule Package; within it, tab 1 shows the Dhiraagu list.
        tab(s, R.id.tab_layout, 1);
        tab(s, R.id.schedule_tab_packages, 1);
        RecyclerView list = s.findViewById(R.id.rv_dhiraagu);
        // Waits until exactly one row reads "Data 10GB", lets the screen settle, then taps the
        // second row (position 1).
        waitUntil(() -> texts(list, "Data 10GB").size() == 1);
        idle();
        tapItem(list, 1);
        assertEquals("Data 10GB", ((TextView) s.findViewById(R.id.schedule_package_name)).getText().toString());

        type(s, R.id.schedule_package_number, "9601234");
        type(s, R.id.schedule_package_date, tomorrow);
        s.findViewById(R.id.btn_schedule_package).performClick();
        waitUntil(() -> !dialogText().isEmpty());
        // Repeat is left off, so the task is stored with repeat "0" and the answer says "Once on";
        // the server keeps the package as code DD10.
        assertEquals("Scheduled: Data 10GB (180.00 MVR) to 9601234. Once on " + tomorrow + ".", dialogText());
        JSONObject stored = server.account("ali").schedules.get(0);
        assertEquals("package dhiraagu DD10 9601234 0", stored.getString("type") + " " + stored.getString("operator") + " "
                + stored.getString("package") + " " + stored.getString("number") + " " + stored.getString("repeat"));
    }

    @Test
    public void scheduledTasksListsEveryStoredTaskWithItsLabel() throws Exception {
        ActivityMain main = loginToMain("ali", "secret1", 500);
        for (int i = 0; i < 2; i++) {
            // Two tasks go straight into the server's store: 10.00 with repeat "1" and 11.00 with
            // repeat "0", both with a "Once on" detail.
            server.account("ali").schedules.add(new JSONObject().put("message", "Raastas of " + (10 + i) + ".00 MVR to 7770000")
                    .put("details", "Once on " + tomorrow).put("repeat", i == 0 ? "1" : "0"));
        }
        ActivitySchedule s = openSchedule(main);
        tab(s, R.id.tab_layout, 2);
        View list = s.findViewById(R.id.rv_scheduled);
        waitUntil(() -> texts(list, "MVR to 7770000").size() == 2);
        for (int i = 0; i < 2; i++) {
            // The matching text's parent is taken as the row, so that text must sit directly
            // inside the row's layout.
            View row = (View) texts(list, "Raastas of " + (10 + i) + ".00").get(0).getParent();
            assertEquals(1, texts(row, "Once on " + tomorrow).size());
            // repeatMe and repeatOnce follow the stored repeat flag, not the details text, which
            // is the same for both rows.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.repeatMe).getVisibility());
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.repeatOnce).getVisibility());
        }
    }

    @Test
    public void tabsSwitchPagesAndTitleAndBackOpensMain() throws Exception {
        ActivitySchedule s = openSchedule(loginToMain("ali", "secret1", 500));
        Toolbar toolbar = s.findViewById(R.id.toolbar);
        String[] titles = {"Schedule Package", "Scheduled Tasks", "Schedule Recharge"};
        int[] pages = {R.id.btn_schedule_package, R.id.rv_scheduled, R.id.btn_schedule};
        assertEquals("Schedule Recharge", toolbar.getTitle().toString());
        for (int i = 0; i < 3; i++) {
            // (i + 1) % 3 visits tabs 1, 2 and then 0, so the loop ends back on Schedule Recharge,
            // the title shown at start.
            tab(s, R.id.tab_layout, (i + 1) % 3);
            assertEquals(titles[i], toolbar.getTitle().toString());
            assertTrue(s.findViewById(pages[i]).isShown());
        }
        // Back starts ActivityMain with NAVIGATION "1".
        s.onBackPressed();
        Intent back = shadowOf(s).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("NAVIGATION"));
    }
}
