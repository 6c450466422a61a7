/*
 * Turns a list of saved component strings into AppItem entries on a background thread, then hands
 * them to an AppsAdapter and refreshes it. Each "null" entry becomes an add-shortcut placeholder.
 * Every other entry is resolved through the package manager to a launcher activity, which supplies
 * the label and icon. The result builds up in the items field, which onPostExecute passes on;
 * AsyncTask lets each instance execute only once.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.ArrayList;
import java.util.List;

public class AppLoadTask extends AsyncTask<String, Void, ArrayList<AppItem>> {
    private static final String TAG = AppLoadTask.class.getSimpleName();
    private ArrayList<AppItem> items = new ArrayList<>();
    private List packageNames;
    private AppsAdapter adapter;
    private Context context = AppContextProvider.getContext();
    private PackageManager packageManager;

    public AppLoadTask(List packageNames, AppsAdapter adapter) {
        this.packageNames = packageNames;
        this.adapter = adapter;
        this.packageManager = this.context.getPackageManager();
    }

    protected ArrayList<AppItem> doInBackground(String... params) {
        GarminUsbLinkServerApp.logInfo(TAG, "doInBackground");
        Intent mainIntent = new Intent();

        // The output keeps the order of the input list, minus any entries that are skipped.
        for (int i = 0; i < this.packageNames.size(); ++i) {
            Drawable icon;
            Drawable iconFaded;
            String label;
            String packageName;
            if (this.packageNames.get(i).toString().equals("null")) {
                label = "null";
                packageName = "null";
                // Each icon is copied from its constant state and mutated, so setting alpha 78
                // (out of 255) on the faded copy leaves the normal icon and other users of the
                // same resource untouched.
                icon = ContextCompat.getDrawable(this.context, R.drawable.apps_add_shortcut).getConstantState().newDrawable().mutate();
                iconFaded = ContextCompat.getDrawable(this.context, R.drawable.apps_add_shortcut).getConstantState().newDrawable().mutate();
                iconFaded.setAlpha(78);
            } else {
                packageName = this.packageNames.get(i).toString();
                // Entries hold flattened "package/class" strings. The one intent is reused for
                // every entry, and adding the launcher category again has no extra effect because
                // categories form a set.
                ComponentName component = ComponentName.unflattenFromString(packageName);
                mainIntent.setComponent(new ComponentName(component.getPackageName(), component.getClassName()));
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ResolveInfo resolveInfo = this.packageManager.resolveActivity(mainIntent, 0);
                // An app uninstalled or disabled since it was saved is left out; the page's
                // removeUninstalledApps drops it from the saved list.
                if (resolveInfo == null) {
                    continue;
                }
                label = resolveInfo.loadLabel(this.packageManager).toString();
                icon = resolveInfo.loadIcon(this.packageManager).getConstantState().newDrawable().mutate();
                iconFaded = resolveInfo.loadIcon(this.packageManager).getConstantState().newDrawable().mutate();
                iconFaded.setAlpha(78);
            }

            this.items.add(new AppItem(label, icon, iconFaded, packageName));
        }

        return this.items;
    }

    /**
     * Runs on the main thread, so this is the only place the adapter is changed.
     */
    protected void onPostExecute(ArrayList<AppItem> loadedItems) {
        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();
    }
}
