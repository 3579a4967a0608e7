/*
 * Supplies one page per drawable in introImageIds to a ViewPager. Each page inflates
 * viewpager_item with its image and is added to and removed from the pager.
 */
package com.solsazo.packinglist;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Pages through the intro images; there is one page per entry in introImageIds.
 */
public class ViewPagerAdapter extends PagerAdapter {

    Context context;
    int[] introImageIds;

    public ViewPagerAdapter(Context context) {
        this.context = context;
        introImageIds = new int[]{R.drawable.app_intro_1, R.drawable.app_intro_2, R.drawable.app_intro_3};
    }

    @Override
    public int getCount() {
        return introImageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated view itself, so identity comparison is enough. The cast
        // needs viewpager_item's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, because the view is added to the pager explicitly below.
        View itemView = mLayoutInflater.inflate(R.layout.viewpager_item, container, false);

        // The page's image is chosen by its position in introImageIds.
        ImageView intro = itemView.findViewById(R.id.intro);
        intro.setImageResource(introImageIds[position]);

        ((ViewPager) container).addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
