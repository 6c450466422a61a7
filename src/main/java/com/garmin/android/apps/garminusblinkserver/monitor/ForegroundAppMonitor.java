/*
 * Runnable that re-posts itself every second on the given handler. Each run reads the foreground
 * package, matches it against the block list from AppUtils, and flips an atomic active flag,
 * telling the listener on each change (1 during a call, otherwise 0). Call-state callbacks,
 * TelephonyCallback on S and later and PhoneStateListener before, record the app in front when the
 * phone rings; after the call is answered, later runs relaunch it until it is in front again.
 * While safety mode is on, each run also applies it and may ask the listener to refresh. stop ends
 * the loop by clearing the handler.
 */
package com.garmin.android.apps.garminusblinkserver.monitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundAppMonitor implements Runnable {
    private static final String tag = ForegroundAppMonitor.class.getSimpleName();

    /**
     * The constructor accepts only a Boolean listener, so T is the new active state here.
     */
    public interface ForegroundListener<T> {
        void onStateChanged(T t, int change);
        void onRefresh();
    }

    /**
     * Whether a blocked app or a call currently holds the foreground; run compares it before and
     * after matching to detect a change.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    private ForegroundListener listener;
    private Handler handler;
    private Context context;
    private List appList;
    private boolean enabled = false;
    private SafetyModeController safetyModeController;
    /**
     * Keeps onRefresh to at most once until safety mode turns off.
     */
    private boolean notified = false;

    /**
     * Previous applySafetyMode result; reset to 0 whenever safety mode is off.
     */
    private int lastValue = 0;
    /**
     * While true, any enabled run with a non-empty list counts as a match; set on RINGING and
     * OFFHOOK, cleared on IDLE or when the recorded app is back in front.
     */
    private boolean callActive = false;
    private boolean restoreAllowed = false;
    private boolean pendingRecheck = false;
    /**
     * App recorded at ring time to restore, or the "NULL" sentinel when none.
     */
    private String foregroundApp = "NULL";
    /**
     * Fallback used when usage stats show no recent move to the foreground.
     */
    private String lastForegroundApp = "NULL";
    /**
     * Only one of the two listener fields is non-null, chosen by SDK level to match the
     * registration branches in the constructor and stop.
     */
    private CallStateCallback telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
            new CallStateCallback() {
                @Override
                public void onCallStateChanged(int state) {
                    handleCallState(state);
                }
            }
        : null;

    /**
     * Combines the class and the listener interface so a single anonymous instance can be
     * registered.
     */
    private abstract static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    @SuppressWarnings("deprecation")
    private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
        new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                handleCallState(state);
            }
        }
        : null;

    /**
     * OFFHOOK allows a restore and asks for one delayed recheck. RINGING records the app in front
     * so it can be brought back after answering. IDLE and RINGING both withdraw the restore, and
     * IDLE forgets the recorded app.
     */
    private void handleCallState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callActive = true;
                pendingRecheck = true;
                restoreAllowed = true;
                GarminUsbLinkServerApp.logInfo(tag, "OFFHOOK!");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                callActive = false;
                restoreAllowed = false;
                foregroundApp = "NULL";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callActive = true;
                restoreAllowed = false;
                foregroundApp = currentForegroundApp();
                GarminUsbLinkServerApp.logInfo(tag, "RINGING! Restoring App is " + foregroundApp);
                break;
            default:
                break;
        }
    }

    /**
     * If no app moved in the last five seconds, the last seen package is returned, so an app that
     * stays in front keeps matching. Synchronized because both the call callback and run use it.
     */
    private synchronized String currentForegroundApp() {
        String app = AppUtils.getForegroundPackage();
        if (app.equals("NULL")) {
            app = lastForegroundApp;
        } else {
            lastForegroundApp = app;
        }
        return app;
    }

    private GarminUsbLinkCoreService linkService;

    /**
     * Takes the cached block list without rebuilding it. On S and later the call callback is
     * registered only when READ_PHONE_STATE is granted; otherwise call handling never fires.
     */
    public ForegroundAppMonitor(ForegroundListener<Boolean> listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        appList = AppUtils.getBlockAppList(false);
        safetyModeController = SafetyModeController.getInstance();

        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AppUtils.hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void refreshAppList() {
        // Rebuilds the shared list, clearing the list object this monitor held before.
        appList = AppUtils.getBlockAppList(true);
    }

    public void setActive(boolean active) {
        this.active.set(active);
    }

    public void setLinkService(GarminUsbLinkCoreService linkService) {
        this.linkService = linkService;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clears every pending callback and message on the shared handler, including the next
     * scheduled run, and stops listening to call states.
     */
    public void stop() {
        // A null token removes every callback and message on this handler, not only this runnable.
        handler.removeCallbacksAndMessages(null);
        active.set(false);
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void run() {
        boolean found = false;
        String packageName = currentForegroundApp();

        // Example: app X is in front at RINGING, so X is recorded. OFFHOOK then allows a restore,
        // and the next run sleeps one second on the handler thread and rereads the front app.
        // While that is not X and a call is marked active, X is relaunched each run; once X is in
        // front, callActive is cleared.
        if (restoreAllowed) {
            if (pendingRecheck) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pendingRecheck = false;
                packageName = currentForegroundApp();
            }
            if (packageName.equals(foregroundApp)) {
                callActive = false;
            } else if (callActive) {
                if (foregroundApp.equals("com.garmin.android.apps.autoplusshow")) {
                    // Relies on setLinkService having been called first.
                    linkService.startLauncher();
                } else {
                    // Nothing is launched when the recorded app is "NULL" or has no launch intent.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(foregroundApp);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
        GarminUsbLinkServerApp.logInfo(tag, "mForegroundApp: " + packageName);
        // Snapshot taken before matching, so only a real change reaches the listener.
        boolean wasActive = active.get();

        // When disabled or with no list, matching and safety mode are skipped, but the run still
        // reschedules itself.
        if (appList != null && enabled) {
            for (Object aAppList : appList) {
                try {
                    // The call check sits inside the loop, so it only takes effect when the list
                    // has at least one entry.
                    if (callActive) {
                        found = true;
                        active.set(true);
                        break;
                    }
                    if (packageName.equals(((ResolveInfo) aAppList).activityInfo.packageName)) {
                        found = true;
                        active.set(true);
                        break;
                    }
                }
                catch (Exception e) {}
            }
            // An empty list leaves the active state untouched
            if (!found && !appList.isEmpty()) {
                active.set(false);
            }
            if (wasActive != active.get()) {
                if (callActive) {
                    listener.onStateChanged(active.get(), 1);
                } else {
                    listener.onStateChanged(active.get(), 0);
                }
            }

            // Example: results 0, 0, 3, 3, 5 fire onRefresh once, at 3; at 5 notified is already
            // set. Turning safety mode off resets both fields.
            if (safetyModeController.getSafetyModeState()) {
                try {
                    int value = safetyModeController.applySafetyMode();
                    // The refresh is only sent on O and later, but lastValue is updated on every
                    // release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (value != lastValue && value != 0 && !notified) {
                            notified = true;
                            listener.onRefresh();
                        }
                    }
                    lastValue = value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                lastValue = 0;
                notified = false;
            }
        }
        // One second between runs, plus one more second on runs that perform the recheck sleep.
        handler.postDelayed(this, 1000);
    }
}
