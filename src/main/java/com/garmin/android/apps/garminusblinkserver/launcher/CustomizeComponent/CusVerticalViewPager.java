/*
 * Turns ViewPager paging vertical in two steps. On input, each touch is remapped so that a
 * vertical swipe looks horizontal to the pager, and the remapping is undone before children see
 * the event. On output, the page transformer cancels the horizontal slide and moves pages along y
 * instead. pagingEnabled gates only touch handling.
 */
package com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages move vertically: a page transformer turns the horizontal page offset into
 * a vertical one, and touch events reach the pager with x and y swapped. Touch paging can be
 * turned off, e.g. while the app pages are edited.
 */
public class CusVerticalViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CusVerticalViewPager(Context context) {
        super(context);
        init();
    }

    public CusVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(true, new VerticalPageTransformer());
        // No overscroll glow, since that effect would be drawn horizontally.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /** Turns paging by touch on or off; setCurrentItem still works. */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /** Swaps the x and y of the event, scaled to this view's size. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // With a 1080x1920 view, a touch at (540, 480) becomes (270, 960), so vertical travel
        // reads as horizontal travel.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            // Returning false here and below hands all touches to the children.
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Children get the event as it came.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Cancels the pager's own horizontal slide and moves each page by its offset in heights.
     */
    private static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // position is in pages: 0 is the shown page, -1 the one before, 1 the next.
            if (position < -1 || position > 1) {
                // Off screen
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                page.setTranslationX(page.getWidth() * -position);
                // At position 0.5 the page is shifted back by half its width and down by half its
                // height, so it sits half a page below.
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
