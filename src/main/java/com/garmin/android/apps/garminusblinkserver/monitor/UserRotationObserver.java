/*
 * Watches the USER_ROTATION system setting and, on each change, posts its current value as message
 * 202 with an Integer object to the handler. The context and handler are held weakly, so once
 * either is collected, later changes are ignored.
 */
package com.garmin.android.apps.garminusblinkserver.monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.lang.ref.WeakReference;

public class UserRotationObserver extends ContentObserver {

    private static final String tag = UserRotationObserver.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private WeakReference<Handler> handlerRef;

    public UserRotationObserver(Context context, Handler handler) {
        super(handler);
        contextRef = new WeakReference<>(context);
        handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        int rotationValue;
        try {
            // Both references must still be alive; a missing setting is caught and printed, and no
            // message is sent.
            if (contextRef.get() != null && handlerRef.get() != null) {
                rotationValue = Settings.System.getInt(contextRef.get().getContentResolver(), Settings.System.USER_ROTATION);
                GarminUsbLinkServerApp.logInfo(tag, "user rotation value: " + rotationValue);
                handlerRef.get().obtainMessage(202, Integer.valueOf(rotationValue)).sendToTarget();
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }
}
