/*
 * Supplies a view pager with fragments from a list the caller sets. The page count follows that
 * list, so it is zero until setFragment is called.
 */
package com.zendarel.utility;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages are handed in as fragments, one per position.
 */
public class MyFragmentPageAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public MyFragmentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragment(ArrayList<Fragment> fragments) {
        // The caller's list is held, not copied, so later edits to it change what getItem and
        // getCount return.
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
