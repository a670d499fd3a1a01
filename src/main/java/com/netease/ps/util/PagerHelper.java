/*
 * Provides a PagerAdapter base where each page is a View. The adapter adds each view to the pager
 * container and removes it, and the View itself serves as the page key.
 */
package com.netease.ps.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PagerHelper {
    public static abstract class SimplePagerAdapter extends PagerAdapter {
        public abstract View createView(ViewGroup container, int position);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createView(container, position);
            // Skips adding a view that already has a parent, for example one reused while still
            // attached, because addView would throw for it.
            if (view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
