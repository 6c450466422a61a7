/*
 * Keeps the launcher's layout in the "CAR_MODE_PREF" preferences and lists which installed apps
 * may be placed in it. The page order is stored as JSON {"sequence":[...]} under
 * "current_pager_sequence". Each page's apps are stored as JSON {"app":[...]} under the page
 * number written as a string key. The list of apps that can be placed comes from a launcher-intent
 * query with this app and a block list filtered out. That list is cached in apps until reload runs
 * the query again, and instances are shared through getInstance.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherConfig {
    private static final String TAG = LauncherConfig.class.getSimpleName();
    private static volatile LauncherConfig instance;
    /**
     * Cached ResolveInfo list. It stays null until the first getApps, getAppCount or reload call
     * runs the query.
     */
    private List apps;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Rebuilt on every query, so changes to the block list show up on the next reload.
     */
    private List blockedPackages;

    public LauncherConfig() {
        this.context = AppContextProvider.getContext();
        this.prefs = this.context.getSharedPreferences("CAR_MODE_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Starts with this app's own package so the launcher never lists itself. It then adds the
     * package name of each ResolveInfo from AppUtils.getBlockAppList(false); a null list adds
     * nothing.
     */
    private List buildBlockedPackages() {
        List result = new ArrayList();
        result.add(this.context.getPackageName());
        List list = AppUtils.getBlockAppList(false);
        int i;
        if (list != null) {
            for (i = 0; i < list.size(); ++i) {
                result.add(((ResolveInfo) list.get(i)).activityInfo.packageName);
            }
        }

        for (i = 0; i < result.size(); ++i) {
            GarminUsbLinkServerApp.logInfo(TAG, "ShortCut blockingApp[" + i + "]: " + result.get(i));
        }

        return result;
    }

    /**
     * Lazily creates one shared instance. It is synchronized so that two threads can't both see
     * null and each build one.
     */
    public static synchronized LauncherConfig getInstance() {
        if (instance == null) {
            instance = new LauncherConfig();
        }

        return instance;
    }

    /**
     * Linear scan with an exact string match on the package name.
     */
    private boolean isBlocked(String packageName) {
        for (Object item : this.blockedPackages) {
            if (item.toString().equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    private List queryLauncherApps() {
        PackageManager pm = this.context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List candidates = pm.queryIntentActivities(intent, 0);
        this.blockedPackages = this.buildBlockedPackages();

        // Removes blocked entries in place. Stepping i back after a removal keeps the element that
        // shifts into slot i from being skipped. Example: removing c at index 2 of [a,b,c,d]
        // leaves [a,b,d], and i returns to 2, so d is checked next.
        for (int i = 0; i < candidates.size(); ++i) {
            ResolveInfo resolveInfo = (ResolveInfo) candidates.get(i);
            if (resolveInfo != null && this.isBlocked(resolveInfo.activityInfo.packageName)) {
                candidates.remove(i);
                --i;
            }
        }

        return candidates;
    }

    public int getAppCount() {
        if (this.apps == null) {
            this.apps = this.queryLauncherApps();
        }

        return this.apps.size();
    }

    public List getApps() {
        if (this.apps == null) {
            this.apps = this.queryLauncherApps();
        }

        return this.apps;
    }

    // Returns the first page index (0-7) missing from the stored sequence, or -1.
    public int findFreePageIndex() {
        // Example: the sequence ["0","1","3"] gives 2. An empty stored sequence gives -1, because
        // isFree is only set inside the inner loop.
        List currentPager = this.getPageSequence();
        boolean isFree = false;

        for (int i = 0; i < 8; ++i) {
            int j = 0;

            while (j < currentPager.size()) {
                if (i == Integer.valueOf((String) currentPager.get(j))) {
                    isFree = false;
                    break;
                }

                ++j;
                isFree = true;
            }

            if (isFree) {
                return i;
            }
        }

        return -1;
    }

    /**
     * When nothing is stored yet, the default order "0" to "4" is built and written back, so later
     * calls read it from prefs. A stored value that isn't valid JSON with a "sequence" array
     * yields an empty list.
     */
    public List getPageSequence() {
        String pagerString = this.prefs.getString("current_pager_sequence", "null");
        List result = new ArrayList();
        int i;
        if (pagerString.equals("null")) {
            for (i = 0; i < 5; ++i) {
                result.add(String.valueOf(i));
            }

            this.savePageSequence(result);
        } else {
            try {
                JSONObject jObject = new JSONObject(pagerString);
                JSONArray jArray = jObject.getJSONArray("sequence");

                for (i = 0; i < jArray.length(); ++i) {
                    result.add(jArray.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A page with no stored entry returns the single item "null", which AppLoadTask shows as an
     * add-shortcut placeholder. Unparsable JSON returns an empty list.
     */
    protected List getPageApps(int pager) {
        String pagerString = this.prefs.getString(String.valueOf(pager), "null");
        List result = new ArrayList();
        if (pagerString.equals("null")) {
            result.add("null");
        } else {
            try {
                JSONObject jObject = new JSONObject(pagerString);
                JSONArray jArray = jObject.getJSONArray("app");

                for (int i = 0; i < jArray.length(); ++i) {
                    result.add(jArray.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void reload() {
        this.apps = this.queryLauncherApps();
    }

    /**
     * Drops only this page's app list; the stored page sequence is left unchanged.
     */
    public void removePage(int pager) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(String.valueOf(pager));
        editor.apply();
    }

    /**
     * Overwrites any earlier value for that page. apply writes to disk asynchronously, but reads
     * through the same SharedPreferences see the new value at once.
     */
    public void savePageApps(List appPageSequence, int pageNum) {
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();

        try {
            for (int i = 0; i < appPageSequence.size(); ++i) {
                jArray.put(i, appPageSequence.get(i));
            }

            jObject.put("app", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(String.valueOf(pageNum), jObject.toString());
        editor.apply();
    }

    /**
     * Stores the page order as strings; getPageSequence and findFreePageIndex read it back.
     */
    public void savePageSequence(List pagerSequence) {
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();

        try {
            for (int i = 0; i < pagerSequence.size(); ++i) {
                jArray.put(i, pagerSequence.get(i));
            }

            jObject.put("sequence", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("current_pager_sequence", jObject.toString());
        editor.apply();
    }
}
