/*
 * Bundles one pager page's view with its app list, page number and pager adapter; only the view is
 * read back.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;

import java.util.List;

class PageHolder {
    private List<String> items;
    private int pageNum;
    private AppsPagerAdapter adapter;
    private View view;

    PageHolder(List<String> appList, int pageNum, View view, AppsPagerAdapter adapter) {
        this.items = appList;
        this.pageNum = pageNum;
        this.view = view;
        this.adapter = adapter;
    }

    /**
     * Wraps just a view, with page number -1 and a null list and adapter.
     */
    PageHolder(View view) {
        this(null, -1, view, null);
    }

    View getView() {
        return this.view;
    }
}
