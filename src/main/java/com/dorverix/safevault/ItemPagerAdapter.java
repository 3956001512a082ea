/*
 * Pages through image paths with one GalleryItemView per position, each loading its own image from
 * the path it is given. Every page is rebuilt on a data change. Tapping a page slides the host
 * ImageViewerActivity's bottom and top menu bars in or out together, using the same height
 * animations as ImagePagerAdapter.
 */
package com.dorverix.safevault;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.GalleryItemView;

/**
 * Pages through image paths using GalleryItemView, which loads the image itself. The start position
 * argument is accepted but not stored.
 */
class ItemPagerAdapter extends PagerAdapter {
    private ArrayList<String> items = new ArrayList<>();
    private Context context;

    ItemPagerAdapter(Context context, ArrayList<String> items, int startPosition) {
        this.context = context;
        // The caller's list itself is kept, so its size drives getCount and later edits show after
        // notifyDataSetChanged.
        this.items = items;
    }

    private void expand(final View v) {
        // Measures at the parent's exact width with unbounded height to find the fully open
        // height, then grows the view from zero to it and returns to WRAP_CONTENT on the last
        // frame.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // Duration in ms equals the height in dp, e.g. 150 px at density 1.5 runs for 100 ms.
        v.startAnimation(a);
    }

    private void collapse(final View v) {
        // Relies on the last measured height; when done the view is hidden and its layout height
        // is left at the last step until expand resets it.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager recreate all pages after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        GalleryItemView itemView = new GalleryItemView(context);
        container.addView(itemView);
        itemView.setImagePath(items.get(position));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu bars of the ImageViewerActivity this adapter was made with, so
                // that activity's layouts must already be set up.
                ImageViewerActivity viewer = (ImageViewerActivity) context;
                // The bottom bar's visibility decides the direction for both bars.
                if (viewer.menuLayout.getVisibility() == View.VISIBLE) {
                    collapse(viewer.menuLayout);
                    collapse(viewer.menuLayoutTop);
                } else {
                    expand(viewer.menuLayout);
                    expand(viewer.menuLayoutTop);
                }
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object must be the GalleryItemView returned by instantiateItem, or the cast fails.
        container.removeView((GalleryItemView) object);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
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
