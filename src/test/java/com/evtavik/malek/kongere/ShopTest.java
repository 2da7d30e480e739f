/*
 * Tests SHOP, the bag screen, using rows written straight into the DataBase bag. It covers the
 * count and formatted total, removal of one row, and card buttons that open a browser on the test
 * server's pay page. It also checks that credit pays only when the account holds enough, and that
 * an empty bag only toasts. putInBag writes an audio item whose code follows its pid; text reads a
 * label by id.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class ShopTest extends AppTest {
    /**
     * Each item gets ptype 1 and code A plus 100 plus pid; getshopcodes lists the pids in insert
     * order, such as "3,7".
     */
    private void putInBag(int pid, String name, int price) {
        shopitem item = new shopitem();
        item.pid = pid;
        item.name = name;
        item.code = "A" + (100 + pid);
        item.price = price;
        item.ptype = 1;
        new DataBase(app).insertbag(item);
    }

    private static String text(SHOP shop, int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    @Test
    public void theBagShowsCountAndTotalAndItsRowButtonRemovesOneEntry() throws Exception {
        logIn();
        putInBag(3, "کارگاه صوتی ۲", 125000);
        putInBag(7, "کارگاه صوتی ۴", 225000);
        assertEquals("3,7", new DataBase(app).getshopcodes());
        SHOP shop = start(SHOP.class, null);
        assertEquals("2", text(shop, R.id.txtnumbershop));
        // 125000 + 225000 = 350000, shown with grouping commas.
        assertEquals("350,000", text(shop, R.id.txtpriceshop));

        ListView rows = shop.findViewById(R.id.shoplist);
        shadowOf(rows).populateItems();
        assertEquals("225,000", ((TextView) rows.getChildAt(1).findViewById(R.id.textView5)).getText().toString());
        // Removing row 0, pid 3, leaves only pid 7: count 1, total 225,000 and codes "7".
        rows.getChildAt(0).findViewById(R.id.button4).performClick();
        assertEquals("1", text(shop, R.id.txtnumbershop));
        assertEquals("225,000", text(shop, R.id.txtpriceshop));
        assertEquals("7", new DataBase(app).getshopcodes());

        // a request that cannot reach the server says so and its button tries again
        CircularProgressButton card = shop.findViewById(R.id.button8);
        // Loopback port 1 makes the request fail, so the error toast shows and the button stops
        // animating; restoring serverIp lets the same button succeed.
        CM.setstringstg(app, "ServerIP", "http://127.0.0.1:1/dzkmapi/");
        card.performClick();
        waitFor(() -> "ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isAnimating());
        CM.setstringstg(app, "ServerIP", serverIp());
        card.performClick();
        waitFor(shop::isFinishing);
        assertEquals(Intent.ACTION_VIEW, nextScreen().getAction());
    }

    @Test
    public void cardButtonsOpenTheGatewayPageAndCreditPaysOnlyWithCredit() throws Exception {
        logIn();
        putInBag(3, "کارگاه صوتی ۲", 125000);
        putInBag(7, "کارگاه صوتی ۴", 225000);
        // Gateway 1 uses button8 and gateway 2 uses button9; in each run both path segments of the
        // pay URL equal the gateway number, and fetching that page shows the 350000 total as
        // unpaid.
        for (int gateway : new int[]{1, 2}) {
            SHOP shop = start(SHOP.class, null);
            shop.findViewById(gateway == 1 ? R.id.button8 : R.id.button9).performClick();
            waitFor(shop::isFinishing);
            Intent browser = nextScreen();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://127.0.0.1:" + server.getListeningPort() + "/pay/" + gateway + "/" + gateway, browser.getDataString());
            JSDLData page = JSDL.multipartRequest(browser.getDataString(), new HashMap<String, String>(), new HashMap<String, String>(), "GET");
            assertTrue(page.body.contains("350000 ریال: پرداخت نشد"));
        }

        SHOP shop = start(SHOP.class, null);
        View credit = shop.findViewById(R.id.button82);
        credit.performClick();
        // The first credit attempt fails because no credit has been given yet; after giveCredit of
        // 400000, which covers 350000, the order is paid and the screen finishes.
        waitFor(() -> "اعتبار شما کافی نیست، سفارش پرداخت نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shop.isFinishing());
        server.giveCredit(PHONE, 400000);
        credit.performClick();
        waitFor(shop::isFinishing);
        assertEquals("سفارش 3 از اعتبار شما پرداخت شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyBagOnlyToasts() {
        SHOP shop = start(SHOP.class, null);
        // Toasts are reset for each button so that a toast from an earlier button cannot satisfy
        // the check; none of the three opens a screen.
        for (int button : new int[]{R.id.button8, R.id.button9, R.id.button82}) {
            ShadowToast.reset();
            shop.findViewById(button).performClick();
            assertEquals("سبد خرید شما خالی است", ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextScreen());
    }
}
