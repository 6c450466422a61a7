/*
 * Connects LauncherFragment to its pagers, dot tabs and page buttons, treating every view as
 * optional because each of the three inflated layouts holds only some of them. A missing view
 * leaves its field null and gets no listener. Map clicks go to NavigationPageClick, and tutorial
 * and about clicks go to click. unbind nulls the fields, removes listeners only from buttons that
 * were found, and throws if called twice.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garmin.android.apps.autoplusshow.R;
import com.google.android.material.tabs.TabLayout;

public class LauncherFragment_ViewBinding implements Unbinder {
    private LauncherFragment target;
    private View mapButtonView;
    private View aboutButtonView;
    private View tutorialButtonView;

    public LauncherFragment_ViewBinding(final LauncherFragment target, View source) {
        this.target = target;

        // findOptionalViewAsType gives null when the id is absent, but still fails if the view
        // exists with another type.
        target.mAppListViewPager = Utils.findOptionalViewAsType(source, R.id.apps_viewpager, "field 'mAppListViewPager'", ViewPager.class);
        target.mAppListViewPagerEdit = Utils.findOptionalViewAsType(source, R.id.apps_viewpager_edit, "field 'mAppListViewPagerEdit'", ViewPager.class);
        target.mTabDotLayout = Utils.findOptionalViewAsType(source, R.id.tabDots, "field 'mTabDotLayout'", TabLayout.class);
        View view;
        // A plain findViewById allows a missing button; a button is stored only when found, which
        // is what unbind's null checks rely on.
        view = source.findViewById(R.id.map_btn);
        if (view != null) {
            mapButtonView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.NavigationPageClick(v);
                }
            });
        }
        view = source.findViewById(R.id.tutorial_btn);
        if (view != null) {
            tutorialButtonView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.click(v);
                }
            });
        }
        view = source.findViewById(R.id.about_btn);
        if (view != null) {
            aboutButtonView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.click(v);
                }
            });
        }
    }

    @Override
    public void unbind() {
        LauncherFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mAppListViewPager = null;
        target.mAppListViewPagerEdit = null;
        target.mTabDotLayout = null;
        // These checks mirror the constructor, where buttons missing from the layout were never
        // stored.
        if (mapButtonView != null) {
            mapButtonView.setOnClickListener(null);
            mapButtonView = null;
        }
        if (tutorialButtonView != null) {
            tutorialButtonView.setOnClickListener(null);
            tutorialButtonView = null;
        }
        if (aboutButtonView != null) {
            aboutButtonView.setOnClickListener(null);
            aboutButtonView = null;
        }
    }
}
