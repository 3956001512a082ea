/*
 * Pages through a list of AlertRecord entries, building one GalleryPageView per page from the
 * record's image path and removing it when the pager drops that page. Each page fills the full
 * pager width and has an empty title.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.dorverix.safevault.model.AlertRecord;
import org.ece.owngallery.ui.helpercomponent.GalleryPageView;

public class ThemeViewPagerAdapter extends PagerAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument, which is stored by
     * reference, so getCount follows that list's current size.
     */
    ArrayList<AlertRecord> alerts = new ArrayList<>();
    Context context;

    public ThemeViewPagerAdapter(Context context, ArrayList<AlertRecord> alerts) {
        this.context = context;
        this.alerts = alerts;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is built on every call, since no pages are cached or reused here.
        GalleryPageView pageView = new GalleryPageView(context);
        ((ViewPager) container).addView(pageView);
        pageView.setSource(alerts.get(position).getImagePath());
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((GalleryPageView) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page object returned by instantiateItem is the view itself, so an identity
        // comparison is enough.
        return arg0 == ((GalleryPageView) arg1);
    }

    @Override
    public int getCount() {

        return alerts.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // always rebuild pages when the data set changes
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }
}
