package com.dorverix.safevault.settings;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.dorverix.safevault.R;

import java.util.List;

public class settings_change_login_theme extends android.support.v7.app.e {

	com.dorverix.safevault.settings.LoginThemePagerAdapter pagerAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_change_login_theme);
		if (f() != null) {
			f().a(true);
			setTitle(getResources().getString(R.string.select_login_theme));
		}
		
		setupViewPager();
	}
	private void setupViewPager() {
        List<m> frags = new java.util.Vector<m>();
        frags.add(m.a(this, FirstLoginThemeFragment.class.getName()));
        frags.add(m.a(this, SecondLoginThemeFragment.class.getName()));
        frags.add(m.a(this, ColoredThemeFragment.class.getName()));
        frags.add(m.a(this, FourthLoginThemeFragment.class.getName()));

        pagerAdapter = new com.dorverix.safevault.settings.LoginThemePagerAdapter(super.e(), frags);

        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(this.pagerAdapter);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
