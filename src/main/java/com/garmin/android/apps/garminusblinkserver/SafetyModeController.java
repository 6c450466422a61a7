/*
 * Keeps one process-wide safety-mode flag and applies it to the core service according to which
 * app is in the foreground. setSafetyMode stores the flag and synchronously tells each registered
 * observer. It then schedules applySafetyMode one second later on the calling thread's looper.
 * applySafetyMode sorts the foreground package into one of three classes and passes a matching
 * pair of booleans to configureAccessory. Callers must register at least one observer and set the
 * core service beforehand, or setSafetyMode and applySafetyMode throw. setBlocking forces every
 * foreground app into the most restrictive class.
 */
package com.garmin.android.apps.garminusblinkserver;

import android.os.Handler;
import android.widget.Toast;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import shared.core.app.context.util.AppContextProvider;

public class SafetyModeController {
    private final static String logTag = SafetyModeController.class.getSimpleName();

    /**
     * Held in an AtomicBoolean so the delayed runnable sees the latest value set from any thread.
     */
    private AtomicBoolean safetyModeState = new AtomicBoolean(false);
    private GarminUsbLinkCoreService coreService;

    /**
     * Registration ignores duplicates, so each observer is notified at most once per change.
     */
    private List<SafetyModeObserver> observers = new ArrayList<>();
    private Toast toast;

    /**
     * Created lazily on the first getInstance call; the method is synchronized, so concurrent
     * first calls still yield a single instance.
     */
    private static volatile SafetyModeController instance;
    private boolean blockingEnabled = false;

    public static synchronized SafetyModeController getInstance() {
        if (instance == null) {
            instance = new SafetyModeController();
        }
        return instance;
    }

    /**
     * 포그라운드 앱 상태: 0 = 기타 앱 (또는 blockingEnabled), 1 = whitelist 앱, 2 = GarminApp
     *
     * @return 0, 1 또는 2
     */
    private int getForegroundBlockState() {

        // Blocking overrides the package check and puts every foreground app in class 0.
        if (blockingEnabled) return 0;
        // The list is rebuilt on each call and holds one package.
        final ArrayList<String> whitelist = new ArrayList<>();
        // Google Maps is whitelisted
        whitelist.add("com.google.android.apps.maps");

        // A result equal to "NULL" skips both checks and yields 0.
        String foregroundApp = AppUtils.getForegroundPackage();

        GarminUsbLinkServerApp.logInfo(logTag, "GarminUtils.getForegroundApp(): " + foregroundApp);
        if (!foregroundApp.equals("NULL")) {
            // The app's own package is checked before the whitelist, so it always maps to 2.
            if (foregroundApp.equals(AppContextProvider.getAppContext().getPackageName())) {
                return 2;
            } else {
                for (String item : whitelist) {
                    if (foregroundApp.equals(item))
                        return 1;
                }
            }
        }

        return 0;
    }

    /**
     * The flag is stored before the observer check. With no observers the new state is kept, but
     * the method throws and nothing is scheduled. The no-argument Handler binds to the calling
     * thread's Looper, so the caller must be on a thread that has one, such as the main thread.
     */
    public boolean setSafetyMode(boolean state) throws Exception {

        GarminUsbLinkServerApp.logInfo(logTag, "state: " + state);

        safetyModeState.set(state);

        if (observers.size() > 0) {
            notifyObservers(state);
        } else {
            GarminUsbLinkServerApp.logInfo(logTag, "SafetyMode callback doesn't register!!");
            throw new Exception("SafetyMode callback doesn't register!!");
        }

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    applySafetyMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The runnable reads the flag when it runs, not when it was posted. Two calls within one
        // second therefore both apply the later state. Exceptions such as an unset core service
        // are only printed.
        handler.postDelayed(r, 1000);

        return true;

    }

    /**
     * With safety mode on, class 0 sends (true, false), class 1 sends (false, false) and class 2
     * sends (false, true). With it off, the method sends (false, true) and returns 2 without
     * checking the foreground app. It throws before any check if setCoreService was never called.
     */
    public int applySafetyMode() throws Exception {
        int isBlockApp = 0;
        boolean applyState = getSafetyModeState();
        GarminUsbLinkServerApp.logInfo(logTag, "mSafetyModeNotifier.getSafetyModeState(): " + applyState);
        if (coreService == null) {
            GarminUsbLinkServerApp.logInfo(logTag, "Doesn't set coreService!!");
            throw new Exception("Doesn't set coreService!!");
        } else {
            if (applyState) {
                isBlockApp = getForegroundBlockState();
                GarminUsbLinkServerApp.logInfo(logTag, "isBlockApp: " + isBlockApp);
                switch (isBlockApp) {
                    case 0:
                        coreService.configureAccessory(true, false);
                        break;

                    case 1:
                        coreService.configureAccessory(false, false);
                        break;

                    case 2:
                        coreService.configureAccessory(false, true);
                        break;
                }
            } else {
                isBlockApp = 2;
                coreService.configureAccessory(false, true);
            }
        }
        return isBlockApp;
    }

    public boolean getSafetyModeState() {
        return safetyModeState.get();
    }

    /**
     * data is cast to Boolean, so any other type throws ClassCastException and null throws
     * NullPointerException on unboxing. The list is iterated directly, so an observer must not
     * register or unregister from inside its callback, or ArrayList throws
     * ConcurrentModificationException.
     */
    public void notifyObservers(Object data) {
        GarminUsbLinkServerApp.logInfo(logTag, "mObservers size: " + observers.size());
        for (SafetyModeObserver mObserver : observers) {
            if ((Boolean) data)
                mObserver.onSafetyModeEnabled();
            else
                mObserver.onSafetyModeDisabled();
        }
    }

    /**
     * indexOf compares with equals, so an observer equal to one already registered is not added
     * again.
     */
    public void registerObserver(SafetyModeObserver observer) {
        if (observers.indexOf(observer) == -1)
            observers.add(observer);
    }

    public void setCoreService(GarminUsbLinkCoreService coreService) {
        this.coreService = coreService;
    }

    public void setBlocking(boolean isBlocking) {
        this.blockingEnabled = isBlocking;
    }

    /**
     * Cancels the previous toast first, so repeated calls replace the message instead of queueing
     * several.
     */
    public void showSafetyToast() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.safety_mode_notification), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Both callbacks run synchronously inside setSafetyMode, on the caller's thread.
     */
    public interface SafetyModeObserver {
        void onSafetyModeEnabled();

        void onSafetyModeDisabled();
    }

    /**
     * Removes the first matching entry by equals; an observer that is not registered leaves the
     * list unchanged.
     */
    public void unregisterObserver(SafetyModeObserver observer) {
        observers.remove(observer);
        GarminUsbLinkServerApp.logInfo(logTag, "after unregister observer size** : " + observers.size());
    }
}
