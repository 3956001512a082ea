package com.dorverix.safevault.settings;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.aa;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.dorverix.safevault.model.AlertRecord;
import org.ece.owngallery.ui.helpercomponent.GalleryPageView;

public class ThemeViewPagerAdapter extends aa {

    ArrayList<AlertRecord> themes = new ArrayList<>();
    Context context;

    public ThemeViewPagerAdapter(Context context, ArrayList<AlertRecord> themes) {
        this.context = context;
        this.themes = themes;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        GalleryPageView pageView = new GalleryPageView(context);
        ((ViewPager) container).addView(pageView);
        pageView.setSource(themes.get(position).getSource());
        return pageView;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((GalleryPageView) object);
    }

    @Override
    public boolean a(View arg0, Object arg1) {
        return arg0 == ((GalleryPageView) arg1);
    }

    @Override
    public int b() {

        return themes.size();
    }

    @Override
    public int a(Object object) {
        // always rebuild pages when the data set changes
        return -2;
    }

    @Override
    public CharSequence c(int position) {
        return "";
    }

    @Override
    public float d(int position) {
        return 1f;
    }
}
