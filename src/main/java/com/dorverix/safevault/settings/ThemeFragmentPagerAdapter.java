/*
 * Feeds a caller-supplied list of theme fragments to a ViewPager, one page per list entry, titled
 * by 1-based position.
 */
package com.dorverix.safevault.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

class ThemeFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is kept by reference, so getItem hands back the same fragment instances
     * the caller built, and getCount follows the list's current size.
     */
    private List<Fragment> fragments;

    ThemeFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }


    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // always rebuild pages when the data set changes
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is titled "Theme 1" and position 2 is titled "Theme 3".
        return "Theme " + (position + 1);
    }
}
