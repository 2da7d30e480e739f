/*
 * Checks the purchase history screen against the server. After logging in, the test registers an
 * unpaid purchase of products 3 and 7 and then pays for product 1 from credit. It checks that the
 * paid purchase is listed first, with its price text, order number, a date in year/month/day
 * hour:minute form and a check icon. It checks that the unpaid one shows its price with a close
 * icon. A second test checks that the screen finishes when there is no session.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashMap;

public class HistoryTest extends AppTest {
    private void buy(String endpoint, String productIds) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("ProductIDs", productIds);
        // Goes through JSDL, which carries the Token that logIn set.
        JSDL.multipartRequest(serverIp() + endpoint, form, new HashMap<String, String>(), "POST");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void purchasesShowNewestFirstPaidOrNotWithPriceDateAndOrder() throws Exception {
        logIn();
        // Registers the purchase without paying for it.
        buy("ProductPurchaseRegistration", "3,7");
        server.giveCredit(PHONE, 100000);
        buy("PayWithCredit", "1");
        history purchases = start(history.class, null);
        RecyclerView list = purchases.findViewById(R.id.hislist);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Both purchases arrive in one reply, and no further page is expected.
        assertTrue(purchases.isLastPage);

        // Position 0 holds the later, paid purchase.
        View paid = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("75000 ریال ", text(paid, R.id.txtnamea));
        assertEquals("700002", text(paid, R.id.textView15));
        // Only the date's format is checked, not its value.
        assertTrue(text(paid, R.id.txtcodea).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals(HomeTest.icon(app, R.drawable.check_black), ((ImageView) paid.findViewById(R.id.btnasss)).getDrawable().getConstantState());
        View unpaid = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("350000 ریال ", text(unpaid, R.id.txtnamea));
        assertEquals("ندارد", text(unpaid, R.id.textView15));
        assertEquals(HomeTest.icon(app, R.drawable.close_black), ((ImageView) unpaid.findViewById(R.id.btnasss)).getDrawable().getConstantState());
    }

    @Test
    public void aRefusedSessionFinishesTheScreen() throws Exception {
        // No logIn here, so Token is empty; the server refuses and the screen finishes itself.
        history purchases = start(history.class, null);
        waitFor(purchases::isFinishing);
    }
}
