/*
 * Feeds the vertical launcher pager one AppsFragment per page number in the pages list. Fragments
 * are built by getItem, tracked by position in a SparseArray while attached, and found again by
 * page number through getItemId. setPages with POSITION_NONE makes every page rebuild after a
 * change.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.List;

/**
 * Pager over the launcher pages. Each entry in pages is a page number stored as a string.
 */
public class AppsPagerAdapter extends FragmentPagerAdapter {
    private String logTag = AppsPagerAdapter.class.getSimpleName();
    /**
     * A raw List whose entries are cast to String, so any other entry type throws
     * ClassCastException in getItem or getItemId.
     */
    private List pages;
    /**
     * Passed to every page fragment when it is built.
     */
    private boolean shortcutMode;
    /**
     * Holds the live fragments by position. destroyItem and instantiateItem keep it in step, so getFragment returns only
     * pages still attached.
     */
    private SparseArray<Fragment> fragments;

    public AppsPagerAdapter(FragmentManager fm, List pages, boolean shortcutMode) {
        super(fm);
        fragments = new SparseArray<>();
        this.pages = pages;
        this.shortcutMode = shortcutMode;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped first so a destroyed page is never handed out.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public void finishUpdate(ViewGroup container) {
        try {
            // A NullPointerException from the superclass is logged and swallowed, so the update
            // ends without ending the app.
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            GarminUsbLinkServerApp.logInfo(logTag, "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    public int getCount() {
        return this.pages.size();
    }

    // Always report the item position as changed so pages are rebuilt on every data update.
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns a fragment already found under this item id, or one made by
        // getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Recorded so that getFragment can hand out the page at this position.
        fragments.put(position, fragment);
        return fragment;
    }

    public Fragment getItem(int position) {
        // Entries must parse as integers, e.g. "3" builds page 3. Any other text throws
        // NumberFormatException.
        return AppsFragment.newInstance(Integer.valueOf((String) this.pages.get(position)), this.shortcutMode);
    }

    // A page's fragment is kept under its page number, so after a page is deleted or added each
    // position shows the page the sequence holds there.
    public long getItemId(int position) {
        return Integer.valueOf((String) this.pages.get(position));
    }

    Fragment getFragment(int position) {
        // Returns null for a position that is not attached.
        return this.fragments.get(position);
    }

    public void setPages(List pages) {
        this.pages = pages;
        // With getItemPosition always returning POSITION_NONE, this rebuilds every page against
        // the new list.
        notifyDataSetChanged();
    }
}
