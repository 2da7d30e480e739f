/*
 * Opens the products tab of MainActivity and checks its grid. The grid pages by 20 up to 24 items,
 * then sets isLastPage and starts no further load when the end is reached again. A search keeps
 * only the 11 results of the second of two quick queries. A tapped product, once confirmed, enters
 * the bag, which switches the menu's bag icon to full.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductTest extends AppTest {
    @Test
    public void theGridPagesBy20SearchesAndPutsATappedProductInTheBag() throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_products);
        product products = (product) MainScreenTest.current(main);
        RecyclerView grid = products.getView().findViewById(R.id.productlist);
        // A full first page of 20 leaves isLastPage false; the next scroll brings the remaining 4.
        waitFor(() -> grid.getAdapter().getItemCount() == 20);
        assertFalse(products.isLastPage);

        grid.scrollBy(0, 100000);
        waitFor(() -> grid.getAdapter().getItemCount() == 24 && !products.isLoading);
        assertTrue(products.isLastPage);
        // Scrolling up and back down after the last page must not start another load, so isLoading
        // stays false.
        grid.scrollBy(0, -100000);
        grid.scrollBy(0, 100000);
        assertFalse(products.isLoading);

        // typed on while the first search runs
        ((SearchView) products.getView().findViewById(R.id.searchViewe1)).setQuery("کارگاه", false);
        ((SearchView) products.getView().findViewById(R.id.searchViewe1)).setQuery("جزوه", false);
        waitFor(() -> grid.getAdapter().getItemCount() == 11 && !products.isLoading);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a product opens a confirmation dialog; its positive button adds the product, so
        // getshopcodes then returns just 24.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("24", new DataBase(app).getshopcodes());
        assertSame(HomeTest.icon(main, R.drawable.shop_full), HomeTest.bagIcon(main));
        // The grid still shows the same first result after the add.
        assertEquals("جزوه آموزشی ۱۲", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtnamea)).getText().toString());
    }
}
