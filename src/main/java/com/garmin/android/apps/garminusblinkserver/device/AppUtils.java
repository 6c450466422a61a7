/*
 * Static helpers shared across the service. They read system settings and app-op modes, and they
 * keep one link-service reference that setLinkService sets and that the blinking and mock-location
 * wrappers consult. They also build a cached list of ResolveInfo entries for apps to block.
 * getBlockAppList assembles that list from getCarLaunchers (car-dock and car-mode activities plus
 * home launchers) and getPhoneApps (system dial, contacts and in-call activities), then drops
 * repeated packages. Every context lookup goes through AppContextProvider, so it must be ready
 * before any of these methods is called.
 */
package com.garmin.android.apps.garminusblinkserver.device;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUtils {
    /**
     * Cached block list of ResolveInfo entries, built by getBlockAppList and also reassigned
     * inside getCarLaunchers; it may be null when no car or phone activity was found.
     */
    private static List blockAppList;

    /**
     * When true, getForegroundPackage returns the fixed auto-play package at once and never
     * queries usage stats.
     */
    public static AtomicBoolean autoPlayActive = new AtomicBoolean(false);

    public static AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * Device model string to camera activity component, created on first use by
     * getCameraActivityMap.
     */
    private static HashMap<String, String> cameraActivityMap = null;

    /**
     * Stays null until setLinkService is called; while null, the wrappers below return false or do
     * nothing.
     */
    private static GarminUsbLinkCoreService linkService;

    /**
     * Turns the result of a screen-capture consent flow (the activity result code and data) into a
     * MediaProjection; returns null when the projection service is not available.
     */
    public static MediaProjection createMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager mProjectionManager = (MediaProjectionManager) AppContextProvider.getAppContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mProjectionManager != null) {
            return mProjectionManager.getMediaProjection(resultCode, data);
        }
        return null;
    }

    /**
     * The map is built once and the same instance is returned afterwards, so a caller that changes
     * it changes the shared copy.
     */
    public static HashMap<String, String> getCameraActivityMap() {
        if (cameraActivityMap == null) {
            cameraActivityMap = new HashMap<>();
            cameraActivityMap.put("HTC_U-3u", "com.htc.camera2/.CameraEntry");
        }
        return cameraActivityMap;
    }

    /**
     * Returns true only when something was added. If an entry from the package is already in the
     * list, it returns false without querying, e.g. a second call for the in-call package.
     */
    private static boolean addSpecialApp(List specialAppList, String packageOfSpecialApp) {
        PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
        Iterator iter = specialAppList.iterator();
        while (iter.hasNext()) {
            ResolveInfo info = (ResolveInfo) iter.next();
            if (info.activityInfo.packageName.equals(packageOfSpecialApp)) return false;
        }
        // An intent carrying only a package matches that package's activities; an empty result
        // means nothing is added, and only the first match is appended.
        Intent intent = new Intent();
        intent.setPackage(packageOfSpecialApp);
        List list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() < 1) return false;

        GarminUsbLinkServerApp.logInfo("GarminUtils", "specialAppList: " + list);
        specialAppList.add(list.get(0));
        return true;
    }

    /**
     * A missing setting defaults to 0, so this is true only when ADB_ENABLED is exactly 1.
     */
    public static boolean isAdbEnabled() {
        if (Settings.Secure.getInt(AppContextProvider.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 1) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isMockLocationRunning() {
        if (linkService != null) {
            return linkService.isMockLocationRunning();
        }

        return false;
    }

    public static boolean isDevelopmentSettingsEnabled() {
        if (Settings.Secure.getInt(AppContextProvider.getAppContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * On M and later this checks the mock-location app op for this process's uid together with the
     * hard-coded auto-play package. On older releases any nonzero ALLOW_MOCK_LOCATION counts as
     * enabled. Any exception is logged and leaves the result false.
     */
    public static boolean isMockLocationEnabled() {
        boolean isMockLocation = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) AppContextProvider.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.garmin.android.apps.autoplusshow")== AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = !(Settings.Secure.getInt(AppContextProvider.getAppContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 0);
            }
        } catch (Exception e) {
            GarminUsbLinkServerApp.logMessage("catch Exception: " + e.toString());
        }

        return isMockLocation;
    }

    /**
     * True both for preinstalled system apps and for system apps that have since been updated.
     */
    private static boolean isSystemApp(ApplicationInfo appInfo) {
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    /**
     * Keeps the first entry of each package and removes later ones in place, e.g. [A, B, A2]
     * becomes [A, B]. The list must not be null.
     */
    private static void removeDuplicatePackages(List list) {
        for (int index = 0; index < list.size(); index++) {
            String pkgName = ((ResolveInfo) list.get(index)).activityInfo.packageName;
            GarminUsbLinkServerApp.logInfo("GarminUtils", "BlockApp activity: " + pkgName);
            for (int removeIndex = index + 1; removeIndex < list.size(); removeIndex++)
                if (((ResolveInfo) list.get(removeIndex)).activityInfo.packageName.equals(pkgName)) {
                    list.remove(removeIndex);
                    // Stepping back re-examines the slot the next entry shifted into after the
                    // removal.
                    removeIndex--;
                }
        }
    }

    /**
     * Returns the sentinel "NULL" before Lollipop, or when no app moved to the foreground in the
     * last five seconds, even if an app is still in front.
     */
    public static String getForegroundPackage() {
        String packageName = "NULL";

        if (AppUtils.autoPlayActive.get()) {
            packageName = "com.garmin.android.apps.autoplusshow";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) AppContextProvider.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // The query window is the 5000 ms ending now.
                UsageEvents eventList = mUsageStatsManager.queryEvents(time - 1000 * 5, time);
                // One Event object is reused; each getNextEvent call overwrites it. The last
                // MOVE_TO_FOREGROUND seen wins, e.g. A then B within the window gives B.
                UsageEvents.Event event = new UsageEvents.Event();
                while (eventList.hasNextEvent()) {
                    eventList.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        packageName = event.getPackageName();
                    }
                }
            }
        }

        return packageName;
    }

    public static GarminUsbLinkCoreService getLinkService() {
        return linkService;
    }

    // Whether the given app op is not yet allowed for this app
    public static boolean needPermissionForBlocking(String permission) {
        // Starts true so that a failed package lookup still reports that permission is needed.
        boolean isNeedPermission = true;
        try {
            GarminUsbLinkServerApp.logInfo("GarminUtils", "in needPermissionForBlocking()");
            PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(AppContextProvider.getAppContext().getPackageName(), 0);
            AppOpsManager mAppOpsManager = (AppOpsManager) AppContextProvider.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; any mode other than MODE_ALLOWED
            // counts as needing permission.
            int mode = mAppOpsManager.checkOpNoThrow(permission,
                    applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                isNeedPermission = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isNeedPermission;
    }


    /*
     * Returns false if any of the given permissions is not granted,
     * checked only on devices running sdkVer or later
     */
    public static boolean checkPermissions(int sdkVer, String...permissions) {
        // Below sdkVer, or with a null array, everything counts as granted; an empty array also
        // returns true because the loop never runs.
        if (Build.VERSION.SDK_INT < sdkVer || permissions == null) {return true;}

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(AppContextProvider.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermissions(String...permissions) {
        // Runtime grants are only checked from M onward; older releases always return true.
        return checkPermissions(Build.VERSION_CODES.M, permissions);
    }

    private static List getContactsApps() {
        PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CONTACTS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List contactsAppList = packageManager.queryIntentActivities(intent, 0);
        GarminUsbLinkServerApp.logInfo("GarminUtils", "contactsAppList: " + contactsAppList);
        return contactsAppList;
    }

    private static List getDialApps() {
        PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List dialAppList = packageManager.queryIntentActivities(intent, 0);
        GarminUsbLinkServerApp.logInfo("GarminUtils", "dialAppList: " + dialAppList);
        return dialAppList;
    }

    private static List getHomeLaunchers() {
        PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_MONKEY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List launcherList = packageManager.queryIntentActivities(intent, 0);
        // Returns null instead of an empty list so callers can test for null.
        if (launcherList.size() < 1) {
            GarminUsbLinkServerApp.logInfo("GarminUtils", "No launcher");
            launcherList = null;
        }
        return launcherList;
    }

    // Identify all other car launchers
    private static List getCarLaunchers() {
        PackageManager packageManager = AppContextProvider.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        intent.addCategory(Intent.CATEGORY_CAR_MODE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Clearing empties the list object that earlier callers may still hold before the field
        // points to a fresh query result.
        if (blockAppList != null) blockAppList.clear();
        blockAppList = packageManager.queryIntentActivities(intent, 0);
        // With no car-dock or car-mode activity, null is returned and home launchers are not
        // consulted at all.
        if (blockAppList.size() < 1) {
            GarminUsbLinkServerApp.logInfo("GarminUtils", "No other car launcher!!");
            return null;
        }

        List<ResolveInfo> launcherList = getHomeLaunchers();

        if (launcherList != null) {
            for (ResolveInfo resolveInfo : launcherList) {
                if (resolveInfo != null) {
                    GarminUsbLinkServerApp.logInfo("GarminUtils", "app: " + resolveInfo.activityInfo.packageName);
                    // Home launchers are appended after the car activities, so the car entries
                    // stay first.
                    blockAppList.add(blockAppList.size(), resolveInfo);
                }
            }
        }

        // Drops this app's own entries so its own launcher is never blocked; the index steps back
        // after each removal to recheck the shifted slot.
        for (int index = 0; index < blockAppList.size(); index++) {
            ResolveInfo package2Block = (ResolveInfo) blockAppList.get(index);
            if (package2Block != null) {
                GarminUsbLinkServerApp.logInfo("GarminUtils", "activity: " + package2Block.activityInfo.packageName);
                if (package2Block.activityInfo.packageName.equals(AppContextProvider.getAppContext().getPackageName())) {
                    blockAppList.remove(index);
                    index--;
                }
            }
        }
        return blockAppList;
    }

   /*
    * getPhoneApps() : get system phone app
    */
    private static List getPhoneApps() {
        // Merges dial, contacts and in-call activities, then removes non-system ones. For example,
        // a third-party dialer is removed while a preinstalled one stays.
        List phoneAppList = getDialApps();
        phoneAppList.addAll(getContactsApps());
        addSpecialApp(phoneAppList, "com.android.incallui");
        if (phoneAppList.size() < 1) {
            GarminUsbLinkServerApp.logInfo("GarminUtils", "No PhoneApp!!");
            return null;
        }

        for (int index = 0; index < phoneAppList.size(); index++) {
            ResolveInfo package2Block = (ResolveInfo) phoneAppList.get(index);
            GarminUsbLinkServerApp.logInfo("GarminUtils", "PhoneApp activity: " + package2Block.activityInfo.packageName);
            // If the package lookup fails, the entry is kept and only the stack trace is printed.
            try {
                if (isSystemApp(AppContextProvider.getAppContext().getPackageManager().getApplicationInfo(package2Block.activityInfo.packageName, 0)) == false) {
                    phoneAppList.remove(index);
                    index--;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        GarminUsbLinkServerApp.logInfo("GarminUtils", "systemPhoneAppList: " + phoneAppList);
        return phoneAppList;
    }

    /**
     * Synchronized so that rebuilds of the shared list do not interleave. With refresh false and a
     * list already built, it reuses the cache but still dedups and logs. Car entries come before
     * phone entries, so deduping keeps the car entry. The result may be null.
     */
    public static synchronized List getBlockAppList(boolean refresh) {
        if (refresh) {
            if (blockAppList != null) {
                blockAppList.clear();
            }
            blockAppList = null;
        }

        if (blockAppList == null || blockAppList.size() < 0) {
            blockAppList = getCarLaunchers();
            List phoneApps = getPhoneApps();
            if (phoneApps != null) {
                // With no car list, the phone list object itself becomes the cache.
                if (blockAppList == null) {
                    blockAppList = phoneApps;
                } else {
                    blockAppList.addAll(phoneApps);
                }
            }
        }

        removeDuplicatePackages(blockAppList);
        GarminUsbLinkServerApp.logInfo("GarminUtils", "sBlockAppList: " + blockAppList);
        return blockAppList;
    }

    /**
     * Stored statically; the last call wins for every caller of these helpers.
     */
    public static void setLinkService(GarminUsbLinkCoreService service) {
        linkService = service;
    }

    public static void enableBlinking() {
        if (linkService != null) {
            linkService.setBlinking(true);
        }
    }

    public static void disableBlinking() {
        if (linkService != null) {
            linkService.setBlinking(false);
        }
    }
}
