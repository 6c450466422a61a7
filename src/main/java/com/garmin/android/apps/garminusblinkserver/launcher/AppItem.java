/*
 * Holds one launcher-grid entry: a label, a normal icon, a faded copy of that icon, and the
 * flattened component string used to find the app again.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.autoplusshow.R;

public class AppItem {
    public final String label;
    public final Drawable icon;
    public final Drawable iconFaded;
    public final String componentName;

    /**
     * Builds the placeholder entry whose label is "null". The faded icon is mutated before alpha
     * 78 of 255 is set, so the dimming stays off the normal icon.
     */
    public AppItem(String component) {
        this.label = "null";
        this.icon = ContextCompat.getDrawable(AppContextProvider.getContext(), R.drawable.apps_add_shortcut);
        this.iconFaded = ContextCompat.getDrawable(AppContextProvider.getContext(), R.drawable.apps_add_shortcut).mutate();
        this.iconFaded.setAlpha(78);
        this.componentName = component;
    }

    public AppItem(String label, Drawable icon, Drawable iconFaded, String component) {
        this.label = label;
        this.icon = icon;
        this.iconFaded = iconFaded;
        this.componentName = component;
    }
}
