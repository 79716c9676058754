/*
 * Builds a row of equal-width bold text tabs from a ViewPager's page titles, inside a horizontal
 * scroll view that fills its viewport, and draws a coloured indicator and dividers under them.
 * setViewPager installs InternalPageChangeListener on the pager. That listener moves TabStrip's
 * selection as pages scroll or get selected, then forwards each event to the listener given
 * through setOnPageChangeListener. TabStrip keeps the selected position and scroll offset and
 * redraws from them, asking the TabColorizer for every colour, so a colorizer must be set before
 * tabs are drawn.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, the selected one underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Sizes in dips, each multiplied by the screen density before use; 16 dips at density 2 gives
     * 32 pixels of tab padding.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int DIVIDER_WIDTH_DIPS = 1;

    /**
     * Gives the colors of the tab strip's indicator and dividers.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    /**
     * Starts as a listener that ignores everything, so the internal listener can forward events
     * before any outside listener is set.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
    }

    /**
     * @param listener - told of the pager's page changes, which the tab strip follows itself
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter; a tab click shows its page.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        // This replaces any listener already on the pager, so page events must be registered
        // through setOnPageChangeListener on this layout instead.
        viewPager.setOnPageChangeListener(new InternalPageChangeListener());
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs are added in page order, so a tab's index among the strip's children is
                    // its page number.
                    viewPager.setCurrentItem(tabStrip.indexOfChild(v));
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        tabStrip.select(viewPager.getCurrentItem(), 0);
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.select(position, positionOffset);
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position, 0);
            // Scrolls so the selected tab's left edge lines up with the view's left edge, as far
            // as the strip can scroll.
            smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
            pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float density = getResources().getDisplayMetrics().density;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this flag makes the strip draw its indicator
            // and dividers.
            setWillNotDraw(false);
        }

        void select(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0) {
                return;
            }
            // indicator under the selected tab, sliding towards the next one while scrolling
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // The last tab has no next tab, so its indicator never slides.
            if (selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Each edge moves by the scroll fraction towards the next tab: with tab 0 at
                // 0–100, tab 1 at 100–200 and an offset of 0.25, the indicator spans 25–125.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, getHeight() - INDICATOR_HEIGHT_DIPS * density, right, getHeight(), paint);
            // dividers between the tabs
            for (int i = 1; i < count; i++) {
                int x = getChildAt(i).getLeft();
                paint.setColor(tabColorizer.getDividerColor(i - 1));
                // Each divider sits at the left edge of tab i, is one dip wide and covers the
                // middle half of the height; its colour is asked for with the position of the tab
                // before it.
                canvas.drawRect(x, getHeight() / 4, x + DIVIDER_WIDTH_DIPS * density, getHeight() * 3 / 4, paint);
            }
        }
    }
}
