// Stand-in for FlycoTabLayout's SlidingTabLayout, written from this app's callers: one tab per title, a tap selects that page (called members only).
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Equal-width text tabs follow the pager's page; unlike the library, it draws no indicator, reads
 * no styling attributes and never checks the titles against the page count.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager vp, String[] titles) {
        mTabsContainer.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSelected(i == vp.getCurrentItem());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    vp.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
                    mTabsContainer.getChildAt(i).setSelected(i == position);
                }
            }
        });
    }
}
