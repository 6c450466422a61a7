/*
 * Forwards screen-off as empty message 0 and screen-on as empty message 1 to the handler given at
 * construction; any other action is ignored.
 */
package com.garmin.android.apps.garminusblinkserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class ScreenStateReceiver extends BroadcastReceiver {
    private static String tag = ScreenStateReceiver.class.getSimpleName();
    private Handler handler;

    public ScreenStateReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            handler.sendEmptyMessage(0);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            handler.sendEmptyMessage(1);
        }
    }
}
