/*
 * Hosts the logged-in screens: home, product or places fragments are swapped into R.id.container
 * by the bottom navigation. The action bar opens SHOP, history and gallery as separate activities.
 * The bag icon is recomputed from DataBase.hasshop on every resume and when the menu is first
 * built.
 */
package com.evtavik.malek.kongere;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The screen after login: home, product and places under a bottom navigation, and the bag, the
 * purchase history and the purchased files in the action bar.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreateOptionsMenu and null before that call, which is why updateshopicon checks it.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        show(new home());
                        return true;
                    case R.id.navigation_products:
                        // product and places ask for their first page only when told to.
                        product products = new product();
                        show(products);
                        // This runs after show has committed the fragment synchronously. The list
                        // is emptied first, then the first page is requested into views that
                        // already exist.
                        products.clearList();
                        products.getproducts();
                        return true;
                    case R.id.navigation_places:
                        places branches = new places();
                        show(branches);
                        branches.clearList();
                        branches.getPlaces();
                        return true;
                }
                // Returning false for an unknown id keeps the navigation from marking that item as
                // selected.
                return false;
            }
        });
        // After recreation, the fragment manager restores the fragment that was shown. Adding home
        // only on the first creation keeps it from replacing the restored one.
        if (savedInstanceState == null) {
            // The plain asynchronous commit is enough here, because nothing reads home's views
            // right away.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new home()).commit();
        }
    }

    /**
     * Shows the fragment at once, so that its views exist before it is asked for data.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from SHOP or another screen may have changed the bag. On the first resume the
        // menu may not exist yet, which is why onCreateOptionsMenu also refreshes the icon.
        updateshopicon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        updateshopicon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shop:
                startActivity(new Intent(getApplicationContext(), SHOP.class));
                return true;
            case R.id.history:
                startActivity(new Intent(getApplicationContext(), history.class));
                return true;
            case R.id.gallery:
                startActivity(new Intent(getApplicationContext(), gallery.class));
                return true;
        }
        // Any other item, such as home or up, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows whether the bag holds anything.
     */
    public void updateshopicon() {
        if (menu != null) {
            // A new DataBase is made on each call. The icon is full when hasshop is true and empty
            // otherwise.
            menu.findItem(R.id.shop).setIcon(new DataBase(this).hasshop() ? R.drawable.shop_full : R.drawable.shop_empty);
        }
    }
}
