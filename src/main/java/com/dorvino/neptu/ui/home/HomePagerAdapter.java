/*
 * Serves home pages from a fragment list supplied by the caller, one page per entry; the list is
 * held by reference, not copied.
 */
package com.dorvino.neptu.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HomePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseHomeFragment> fragments;
    public HomePagerAdapter(FragmentManager fm, ArrayList<BaseHomeFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    @Deprecated
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
