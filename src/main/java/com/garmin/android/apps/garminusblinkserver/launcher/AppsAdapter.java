/*
 * Backs one launcher page's grid with two lists: the loaded AppItems it draws and the page's raw
 * app list, which edits change in place. The slot count always follows items, and setSafetyMode
 * only switches which icon each slot shows.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmin.android.apps.autoplusshow.R;

import java.util.List;

/**
 * Adapter of one app page's grid: an icon and a label per slot. The blank "null" slot shows the
 * add-shortcut icon and no label. While safety mode is on every icon is shown faded.
 */
public class AppsAdapter extends BaseAdapter {

    /**
     * Not final: setItems swaps in a new load, and the grid follows the new list only after the
     * caller refreshes it.
     */
    private List<AppItem> items;
    /** The page's own app list (flattened component names or "null"), shared with its fragment */
    private final List<String> appList;
    private boolean safetyMode;

    public AppsAdapter(List<AppItem> items, List<String> appList) {
        this.items = items;
        // Kept by reference, so removals made by the grid are seen by the page's fragment without
        // copying.
        this.appList = appList;
    }

    /** Replaces the loaded slots; the caller refreshes the grid. */
    public void setItems(List<AppItem> items) {
        this.items = items;
    }

    /** The page's app list, which the grid edits when an app is dropped. */
    public List<String> getAppList() {
        return appList;
    }

    public boolean isSafetyMode() {
        return safetyMode;
    }

    /** Fades (on) or restores (off) every icon and refreshes the grid. */
    public void setSafetyMode(boolean safetyMode) {
        this.safetyMode = safetyMode;
        // Redraws all rows at once, so every icon switches together.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Slot count comes from the loaded items, not from appList, until setItems brings them in
        // step.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled view keeps its old drawable and text, but both are always overwritten
            // below.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_item_layout, parent, false);
        }

        AppItem item = items.get(position);
        ImageView icon = view.findViewById(R.id.app_icon);
        TextView label = view.findViewById(R.id.app_label);
        // Each item holds both drawables, so turning safety mode on or off needs no reload.
        icon.setImageDrawable(safetyMode ? item.iconFaded : item.icon);
        // The blank slot's label is the "null" marker, which is not shown.
        label.setText(item.componentName.equals("null") ? "" : item.label);

        return view;
    }
}
