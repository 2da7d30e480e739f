/*
 * Checks the home fragment after a real login. The news pager must show three pages, with a title
 * and image on the first, and move to page 1 on its own. The newest-products list must show seven
 * items, with the user's phone number and type displayed and the page view loading index4.html.
 * Tapping the newest product and confirming must put it in the bag once and switch the bag icon to
 * full. Repeating this must show a toast and leave the bag unchanged. Icons are compared by their
 * drawables' ConstantState.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    @Test
    public void homeShowsNewsNewestProductsThePageAndTheUserAndPutsAProductInTheBagOnce() throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        View home = MainScreenTest.current(main).getView();
        ViewPager news = home.findViewById(R.id.viewPager);
        RecyclerView products = home.findViewById(R.id.review);
        // Both adapters are set only when their replies arrive, so both are waited for.
        waitFor(() -> news.getAdapter() != null && products.getAdapter() != null);
        assertEquals(3, news.getAdapter().getCount());
        assertEquals(7, products.getAdapter().getItemCount());
        assertEquals(PHONE, ((TextView) home.findViewById(R.id.textView14)).getText().toString());
        assertEquals("عادی", ((TextView) home.findViewById(R.id.textView16)).getText().toString());
        // The page is served from the server root: ServerIP without "/dzkmapi", plus index4.html.
        assertEquals(serverIp().replace("/dzkmapi", "") + "index4.html", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());

        View page = news.getChildAt(0);
        assertEquals("همایش سالانه", ((TextView) page.findViewById(R.id.titletxt)).getText().toString());
        waitFor(() -> ((ImageView) page.findViewById(R.id.imgnews)).getDrawable() != null);
        waitFor(() -> news.getCurrentItem() == 1);

        // Drawables loaded from the same resource share one ConstantState, so assertSame detects
        // which icon is shown.
        assertSame(icon(main, R.drawable.shop_empty), bagIcon(main));
        View newest = products.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("B124", ((TextView) newest.findViewById(R.id.txtcodea)).getText().toString());
        newest.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The product listed with code B124 is stored in the bag under id 24.
        assertTrue(new DataBase(app).hasshoped("24"));
        assertSame(icon(main, R.drawable.shop_full), bagIcon(main));

        newest.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("این محصول در سبد خرید وجود دارد", ShadowToast.getTextOfLatestToast());
        // A single "24" shows that the second confirmation added no second bag row.
        assertEquals("24", new DataBase(app).getshopcodes());
    }

    static Drawable.ConstantState bagIcon(MainActivity main) {
        // Reads the icon from the action bar's view for the shop item, the one updateshopicon
        // sets.
        return ((ActionMenuItemView) main.findViewById(R.id.shop)).getItemData().getIcon().getConstantState();
    }

    static Drawable.ConstantState icon(Context context, int drawable) {
        return ContextCompat.getDrawable(context, drawable).getConstantState();
    }
}
