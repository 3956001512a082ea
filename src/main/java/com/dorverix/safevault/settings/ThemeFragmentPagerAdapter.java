package com.dorverix.safevault.settings;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import java.util.List;

class ThemeFragmentPagerAdapter extends v {

    private List<m> fragments;

    ThemeFragmentPagerAdapter(r fm, List<m> fragments) {
        super(fm);
        this.fragments = fragments;
    }


    @Override
    public m a(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public int a(Object object) {
        // always rebuild pages when the data set changes
        return -2;
    }

    @Override
    public CharSequence c(int position) {
        return "Theme " + (position + 1);
    }
}
