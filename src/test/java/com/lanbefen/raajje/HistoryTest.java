/*
 * Checks the history page of the main screen against the test server: each test makes an account
 * with password secret, fills its purchases or payments, logs in and switches to the RECHARGES or
 * PAYMENTS tab, then reads the lists through shown. Scrolling, swipe-to-refresh and taps are
 * driven with real touch events, and waits poll until the server's answer is drawn.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {

    /** Logs in and opens the history page's tab (0 RECHARGES, 1 PAYMENTS) from home. */
    private ActivityMain openHistory(String username, int tab) throws InterruptedException {
        ActivityMain main = loginToMain(username, "secret");
        // Both lists load when the main screen opens; the tabs are switched only once both
        // progress views are gone, that is, once both answers have been drawn.
        waitUntil(() -> main.findViewById(R.id.progress_transactions).getVisibility() == View.GONE
                && main.findViewById(R.id.progress_payments).getVisibility() == View.GONE);
        main.findViewById(R.id.home_history).performClick();
        ((ViewGroup) main.findViewById(R.id.tab_history)).getChildAt(tab).performClick();
        layout();
        return main;
    }

    private void layout() {
        // Runs the main looper 100 ms ahead so posted layout and tab changes are done before views
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What the views with this id show, in list order: a text, or the drawable resource of an icon. */
    private static List<Object> shown(View view, int id) {
        List<Object> shown = new ArrayList<>();
        if (view.getId() == id) {
            // Images are compared by the resource id their drawable was created from, so an icon
            // reads as, for example, R.drawable.checked.
            shown.add(view instanceof TextView ? ((TextView) view).getText().toString()
                    : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        } else if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so values come out in the order the rows
            // are laid out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.addAll(shown(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return shown;
    }

    @Test
    public void rechargesListedWithState() throws Exception {
        ApiServer.Account account = server.addAccount("7771001", "secret", true, 100);
        // add(0, …) puts each entry first, so the last one added, Data 5GB, leads the list.
        account.purchases.add(0, new ApiServer.Entry(20, "Raastas 7771111", "Raastas to 7771111", "R1", "1", "Balance"));
        account.purchases.add(0, new ApiServer.Entry(35, "Reload 9601111", "Reload to 9601111", "R2", "2", "Balance"));
        account.purchases.add(0, new ApiServer.Entry(50, "Data 5GB", "Package for 7772222", "R3", "0", "Balance"));
        ActivityMain main = openHistory("7771001", 0);
        View list = main.findViewById(R.id.rv_transactions);
        assertTrue(list.isShown());
        assertEquals(List.of("Data 5GB", "Reload 9601111", "Raastas 7771111"), shown(list, R.id.transaction_message));
        assertEquals(List.of("Package for 7772222", "Reload to 9601111", "Raastas to 7771111"),
                shown(list, R.id.transaction_message_details));
        assertEquals(List.of("50.00 MVR", "35.00 MVR", "20.00 MVR"), shown(list, R.id.transaction_amount));
        // Status codes map to icons as this shows: 0 to cancel, 2 to clock, 1 to checked; amounts
        // are shown with two decimals and MVR.
        assertEquals(List.of(R.drawable.cancel, R.drawable.clock, R.drawable.checked), shown(list, R.id.transaction_state));
    }

    @Test
    public void paymentsPagedOnScrollAndReloadedOnSwipe() throws Exception {
        server.addAccount("7771002", "secret", true, 0);
        for (int i = 1; i <= 12; i++) {
            server.addPayment("7771002", i, "Bank" + i);
        }
        ActivityMain main = openHistory("7771002", 1);
        RecyclerView list = main.findViewById(R.id.rv_payments);
        assertTrue(list.isShown());
        List<Object> page1 = shown(list, R.id.payment_message);
        // Payments come ten to a page, newest first: of 12, page one holds Bank12 down to Bank3
        // and page two the remaining Bank2 and Bank1.
        assertEquals(10, page1.size());
        assertEquals("Payment from Bank12", page1.get(0));
        assertEquals("Payment from Bank3", page1.get(9));
        assertEquals(List.of("12.00 MVR", "11.00 MVR"), shown(list, R.id.payment_amount).subList(0, 2));
        assertEquals(R.drawable.checked, shown(list, R.id.payment_state).get(0));

        list.scrollBy(0, 10000);
        waitUntil(() -> shown(list, R.id.payment_message).size() == 12);
        assertEquals("Payment from Bank1", shown(list, R.id.payment_message).get(11));

        server.addPayment("7771002", 13, "Bank13");
        list.scrollBy(0, -10000);
        layout();
        // A 300-pixel downward drag on the swipe layout refreshes from page one, so the 13th
        // payment leads and the list is back to ten rows, Bank13 to Bank4.
        touch(main.findViewById(R.id.swipe_payments), 50, 10, 0, 300);
        waitUntil(() -> shown(list, R.id.payment_message).size() == 10);
        assertEquals("Payment from Bank13", shown(list, R.id.payment_message).get(0));
        assertEquals("Payment from Bank4", shown(list, R.id.payment_message).get(9));

        // A swipe while the next page is out drops that page's answer, even one coming after page 1's.
        CountDownLatch asked = new CountDownLatch(1), pageOneShown = new CountDownLatch(1);
        HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server stalls the page-two request until page one's fresh answer is shown, then
        // forwards it to the real server and returns that answer, so the stale page arrives last.
        late.createContext("/", exchange -> {
            asked.countDown();
            try {
                pageOneShown.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = new URL(server.url() + exchange.getRequestURI()).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        late.start();
        // The setting is changed just before scrolling so that the page-two request goes to the
        // stalling server; it is set back before the swipe so page one is answered at once.
        prefs.edit().putString("server", "http://127.0.0.1:" + late.getAddress().getPort()).commit();
        list.scrollBy(0, 10000);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        prefs.edit().putString("server", server.url()).commit();
        server.requested.clear();
        list.scrollBy(0, -10000);
        layout();
        touch(main.findViewById(R.id.swipe_payments), 50, 10, 0, 300);
        // The first recorded request is the swipe's page one; the second is the stalled page two
        // being forwarded, and the sleep lets its answer reach the app.
        waitUntil(() -> server.requested.size() == 1 && shown(list, R.id.payment_message).size() == 10);
        pageOneShown.countDown();
        waitUntil(() -> server.requested.size() == 2);
        Thread.sleep(500);
        layout();
        late.stop(0);
        assertEquals(10, shown(list, R.id.payment_message).size());
        assertEquals("Payment from Bank13", shown(list, R.id.payment_message).get(0));
    }

    @Test
    public void tappedPaymentShowsDetails() throws Exception {
        ApiServer.Account account = server.addAccount("7771003", "secret", true, 0);
        account.payments.add(0, new ApiServer.Entry(80, "Payment from MIB", "Transfer", "P00000777", "2", "MIB"));
        ApiServer.Entry paid = server.addPayment("7771003", 40, "BML");
        ActivityMain main = openHistory("7771003", 1);
        RecyclerView list = main.findViewById(R.id.rv_payments);
        // A touch with no movement is a tap; at 1.5 row heights it lands in the second row, the
        // MIB payment, since the BML payment added after it is listed first.
        touch(list, 10, list.findChildViewUnder(10, 1).getHeight() * 1.5f, 0, 0);
        idle();
        String details = dialogText();
        assertTrue(details.contains("P00000777"));
        assertTrue(details.contains("MIB"));
        assertTrue(details.contains("Pending"));
        assertTrue(details.contains(paid.date));
        assertTrue(details.contains(paid.time));
    }

    @Test
    public void emptyAndNoInternetViews() throws Exception {
        server.addAccount("7771004", "secret", true, 0);
        ActivityMain main = openHistory("7771004", 0);
        assertTrue(main.findViewById(R.id.noTransactions).isShown());
        // The payments tab is not selected, so its empty view is only checked as VISIBLE, not as
        // shown on screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noPayments).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.noTransactionsInternet).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network a swipe shows each tab's no-internet view and hides its empty
        // view.
        touch(main.findViewById(R.id.swipe_transactions), 50, 10, 0, 300);
        assertTrue(main.findViewById(R.id.noTransactionsInternet).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.noTransactions).getVisibility());
        ((ViewGroup) main.findViewById(R.id.tab_history)).getChildAt(1).performClick();
        touch(main.findViewById(R.id.swipe_payments), 50, 10, 0, 300);
        assertTrue(main.findViewById(R.id.noPaymentsInternet).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.noPayments).getVisibility());
    }
}
