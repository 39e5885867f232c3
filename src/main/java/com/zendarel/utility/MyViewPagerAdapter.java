/*
 * Serves a fixed list of prepared views to a ViewPager. Each page object is the view itself, added
 * to the container when instantiated and removed when destroyed, which is why identity is enough
 * in isViewFromObject.
 */
package com.zendarel.utility;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class MyViewPagerAdapter extends PagerAdapter {
    //填充ViewPager的數據適配器
    private ArrayList<View> all_views = new ArrayList<View>();

    @Override
    public int getCount() {
        return all_views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(all_views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(all_views.get(position));
        return all_views.get(position);
    }

    /**
     * Replaces the page list by reference; despite its name, it returns nothing.
     */
    public void getView(ArrayList<View> View_array) {
        this.all_views = View_array;
    }
}
