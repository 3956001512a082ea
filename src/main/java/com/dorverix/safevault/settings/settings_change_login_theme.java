/*
 * Hosts the login theme chooser as a swipeable pager of four theme fragments. Leaving by the Up
 * button, the back key or by moving to the background all finish the activity, so it is built
 * afresh each time it is opened.
 */
package com.dorverix.safevault.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.dorverix.safevault.R;

import java.util.List;

public class settings_change_login_theme extends android.support.v7.app.AppCompatActivity {

	com.dorverix.safevault.settings.ThemeFragmentPagerAdapter pagerAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_change_login_theme);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources().getString(R.string.select_login_theme));
		}
		
		setupViewPager();
	}
	private void setupViewPager() {
        // The order of insertion is the swipe order: circle, transparent, colored, then
        // semi-transparent.
        List<Fragment> frags = new java.util.Vector<Fragment>();
        frags.add(Fragment.instantiate(this, CircleThemeFragment.class.getName()));
        frags.add(Fragment.instantiate(this, TransparentThemeFragment.class.getName()));
        frags.add(Fragment.instantiate(this, ColoredThemeFragment.class.getName()));
        frags.add(Fragment.instantiate(this, SemiTransparentThemeFragment.class.getName()));

        // The adapter gets the page list together with the support fragment manager that attaches
        // and detaches the pages.
        pagerAdapter = new com.dorverix.safevault.settings.ThemeFragmentPagerAdapter(super.getSupportFragmentManager(), frags);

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

    /**
     * Finishing in onStop removes the activity once it is hidden, for example when another app
     * comes forward, so returning starts a new instance.
     */
    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
