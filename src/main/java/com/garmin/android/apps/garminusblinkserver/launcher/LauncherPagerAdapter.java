package com.garmin.android.apps.garminusblinkserver.launcher;

import android.util.SparseArray;
import android.view.ViewGroup;

import b.i.a.c_2;
import b.i.a.h;
import b.i.a.m;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.List;

/**
 * Pager over the launcher pages. Each entry in pages is a page number stored as a string.
 */
public class LauncherPagerAdapter extends m {
    private String logTag = LauncherPagerAdapter.class.getSimpleName();
    private List pages;
    private boolean shortcutMode;
    /**
     * Holds the live fragments by position. a and h keep it in step, so getFragment returns only
     * pages still attached.
     */
    private SparseArray<c_2> fragments;

    public LauncherPagerAdapter(h fm, List pages, boolean shortcutMode) {
        super(fm);
        fragments = new SparseArray<>();
        this.pages = pages;
        this.shortcutMode = shortcutMode;
    }

    public void a(ViewGroup container, int position, Object object) {
        // The entry is dropped first so a destroyed page is never handed out.
        fragments.remove(position);
        super.a(container, position, object);
    }

    public void c(ViewGroup container) {
        try {
            super.c(container);
        } catch (NullPointerException nullPointerException) {
            GarminUsbLinkServerApp.logInfo(logTag, "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    public int d() {
        return this.pages.size();
    }

    // Always report the item position as changed so pages are rebuilt on every data update.
    public int e(Object object) {
        return -2;
    }

    public Object h(ViewGroup container, int position) {
        c_2 fragment = (c_2) super.h(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public c_2 t(int position) {
        // Entries must parse as integers, e.g. "3" builds page 3. Any other text throws
        // NumberFormatException.
        return AppsFragment.newInstance(Integer.valueOf((String) this.pages.get(position)), this.shortcutMode);
    }

    c_2 getFragment(int position) {
        return this.fragments.get(position);
    }

    public void setPages(List pages) {
        this.pages = pages;
        j();
    }
}
