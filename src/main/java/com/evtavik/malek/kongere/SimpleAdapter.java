/*
 * Pages a ViewPager through a list of fragments. getItem returns the fragment at that position and
 * getCount is the list size. Fragments added after the pager reads the count need
 * notifyDataSetChanged before they appear.
 */
package com.evtavik.malek.kongere;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the fragments added to it, in the order they were added.
 */
public class SimpleAdapter extends FragmentPagerAdapter {
    /**
     * Order of addFragment calls is page order: the first fragment added is page 0.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public SimpleAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a position it holds no fragment for yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
