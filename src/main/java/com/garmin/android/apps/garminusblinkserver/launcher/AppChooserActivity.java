/*
 * Shows a plain ListView of the apps LauncherConfig returns and answers the caller with the one
 * the user taps. The list is fetched once in onCreate, and both the adapter and the click handler
 * index into that same list, so a row's position is always its app's index. The result code 100
 * set first is replaced only by a pick.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.List;

/**
 * Lists the launchable apps (blocked ones left out) for a blank app slot. A pick returns
 * RESULT_OK with the app's flattened component name in "APP_PACKAGE_NAME"; leaving without a pick
 * returns result code 100.
 */
public class AppChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = AppChooserActivity.class.getSimpleName();

    /**
     * Filled once in onCreate and never changed, which keeps list positions valid for clicks.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays the result unless an app is picked.
        setResult(100);

        apps = LauncherConfig.getInstance().getApps();
        GarminUsbLinkServerApp.logInfo(TAG, "apps to choose: " + apps.size());

        ListView listView = new ListView(this);
        listView.setAdapter(new ChooserAdapter());
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo info = apps.get(position);
        // A flattened name has the form package/class, which the caller can turn back into a
        // ComponentName.
        String component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                .flattenToString();
        GarminUsbLinkServerApp.logInfo(TAG, "chosen: " + component);

        Intent data = new Intent();
        data.putExtra("APP_PACKAGE_NAME", component);
        // Both the result and its data are set before finish, so the caller receives them.
        setResult(RESULT_OK, data);
        finish();
    }

    /** One row per app: its icon and label. */
    private class ChooserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and their icon and label are always overwritten, so no
            // stale app shows.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(AppChooserActivity.this)
                        .inflate(android.R.layout.activity_list_item, parent, false);
            }

            PackageManager pm = getPackageManager();
            ResolveInfo info = apps.get(position);
            ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) view.findViewById(android.R.id.text1)).setText(info.loadLabel(pm));
            return view;
        }
    }
}
