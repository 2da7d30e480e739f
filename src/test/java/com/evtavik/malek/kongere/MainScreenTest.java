package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

public class MainScreenTest extends AppTest {
    @Test
    public void afterLoginHomeShowsTheBagIconFollowsTheBagAndTheMenuOpensBagAndHistory() throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        assertTrue(current(main) instanceof home);

        shopitem item = new shopitem();
        item.pid = 3;
        item.name = "کارگاه صوتی ۲";
        item.code = "A103";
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
        rows.getChildAt(0).findViewById(R.id.button4).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertSame(HomeTest.icon(main, R.drawable.shop_empty), HomeTest.bagIcon(main));

        shadowOf(main).clickMenuItem(R.id.history);
        assertEquals(history.class.getName(), nextScreen().getComponent().getClassName());
    }

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
