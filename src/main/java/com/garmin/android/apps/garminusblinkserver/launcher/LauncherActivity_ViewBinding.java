/*
 * Connects a LauncherActivity to views found under a source view, and later detaches it. The
 * constructor fills the activity's pager, layout and button-list fields. It stores the three main
 * buttons so that unbind can reach them, and sends every click on them to the activity's
 * ButtonClick. unbind must run once after construction: it nulls the activity's view fields and
 * removes the button listeners, and a second call throws.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent.CusVerticalViewPager;

public class LauncherActivity_ViewBinding implements Unbinder {
    private LauncherActivity target;
    private View appView;
    private View naviView;
    private View settingView;

    public LauncherActivity_ViewBinding(final LauncherActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the id is missing from source or the view has another
        // class; the quoted text names the field in that failure message.
        target.mVerticalViewPager = Utils.findRequiredViewAsType(source, R.id.verticalViewPager, "field 'mVerticalViewPager'", CusVerticalViewPager.class);
        target.mFunctionMainLayout = Utils.findRequiredViewAsType(source, R.id.function_main_layout, "field 'mFunctionMainLayout'", LinearLayout.class);
        target.mFunctionAppsDeleteLayout = Utils.findRequiredViewAsType(source, R.id.function_apps_delete_layout, "field 'mFunctionAppsDeleteLayout'", LinearLayout.class);
        View view;
        view = Utils.findRequiredView(source, R.id.imageViewApp, "method 'ButtonClick'");
        appView = view;
        // The debouncing listener filters out rapid repeat clicks, so a quick double tap reaches
        // ButtonClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.ButtonClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.imageViewNavi, "method 'ButtonClick'");
        naviView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.ButtonClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.imageViewSetting, "method 'ButtonClick'");
        settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.ButtonClick(v);
            }
        });
        // The same three ids are looked up again as ImageButtons to give the activity a list in
        // app, navi, setting order; listFilteringNull leaves out null entries.
        target.mMainFunctionButtons = Utils.listFilteringNull(new ImageButton[]{Utils.findRequiredViewAsType(source, R.id.imageViewApp, "field 'mMainFunctionButtons'", ImageButton.class),
                Utils.findRequiredViewAsType(source, R.id.imageViewNavi, "field 'mMainFunctionButtons'", ImageButton.class),
                Utils.findRequiredViewAsType(source, R.id.imageViewSetting, "field 'mMainFunctionButtons'", ImageButton.class)});
    }

    @Override
    public void unbind() {
        LauncherActivity target = this.target;
        // this.target is nulled by the first call, so any second call lands here and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mVerticalViewPager = null;
        target.mFunctionMainLayout = null;
        target.mFunctionAppsDeleteLayout = null;
        target.mMainFunctionButtons = null;
        // Each listener is cleared through the stored view, because the activity's own button list
        // was already nulled above.
        appView.setOnClickListener(null);
        appView = null;
        naviView.setOnClickListener(null);
        naviView = null;
        settingView.setOnClickListener(null);
        settingView = null;
    }
}
