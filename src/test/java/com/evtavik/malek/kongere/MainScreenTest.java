/*
 * Checks MainActivity after login, with the home fragment shown in its container. The first test
 * follows the options-menu bag icon, which reflects the DataBase bag table, and opens SHOP and
 * history from the menu. The second test holds the server object's lock while switching tabs, then
 * stops the server. It checks that replies arriving after their tab was left change neither the
 * shown fragment nor anything but the error toast. current reads the fragment in R.id.container
 * and is reused by PlacesTest and ProductTest.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

public class MainScreenTest extends AppTest {
    @Test
    public void afterLoginHomeShowsTheBagIconFollowsTheBagAndTheMenuOpensBagAndHistory() throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        assertTrue(current(main) instanceof home);

        shopitem item = new shopitem();
        item.pid = 3;
        item.name = "کارگاه صوتی ۲";
        item.code = "A103";
        // The item is written straight into the bag table, then the menu is invalidated so that
        // the icon is recomputed when the menu is rebuilt.
        new DataBase(app).insertbag(item);
        main.invalidateOptionsMenu();
        idle();
        assertSame(HomeTest.icon(main, R.drawable.shop_full), HomeTest.bagIcon(main));
        shadowOf(main).clickMenuItem(R.id.shop);
        Intent opened = nextScreen();
        assertEquals(SHOP.class.getName(), opened.getComponent().getClassName());
        SHOP bag = start(SHOP.class, opened);
        ListView rows = bag.findViewById(R.id.shoplist);
        shadowOf(rows).populateItems();
        // button4 removes the only bag entry; the pause and resume of main is what refreshes its
        // icon, so the empty icon is only expected after that pair.
        rows.getChildAt(0).findViewById(R.id.button4).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertSame(HomeTest.icon(main, R.drawable.shop_empty), HomeTest.bagIcon(main));

        shadowOf(main).clickMenuItem(R.id.history);
        assertEquals(history.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void repliesThatArriveAfterTheirTabWasLeftAreDropped() throws Exception {
        Intent loggedIn = logIn();
        MainActivity main;
        synchronized (server) {
            // the server answers nothing until the user has gone through the tabs, then fails
            main = start(MainActivity.class, loggedIn);
            BottomNavigationView tabs = main.findViewById(R.id.navigation);
            tabs.setSelectedItemId(R.id.navigation_products);
            tabs.setSelectedItemId(R.id.navigation_places);
            tabs.setSelectedItemId(R.id.navigation_home);
            server.stop();
        }
        // Waiting until no AsyncTask worker is active means every failed reply has been delivered
        // before the fragment and the toast are checked.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        // Home is still shown even though the products and places requests finished after it was
        // reselected.
        assertTrue(current(main) instanceof home);
        assertEquals("مشکلی در دریافت اطلاعات پیش آمد", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the fragment currently attached to the container, or null when there is none.
     */
    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
