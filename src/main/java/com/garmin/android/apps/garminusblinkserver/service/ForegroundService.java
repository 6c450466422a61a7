/*
 * Turns a capture grant into a MediaProjection inside a foreground service and passes it to the
 * core service. onStartCommand goes foreground first, then builds the projection from the intent's
 * extras, then binds to the core; the bind callback delivers the projection. mediaProjection is
 * the only state shared between the start and the callback. onDestroy removes the notification and
 * drops the binding.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.IBinder;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

/**
 * From Android Q a media projection may only be made in a foreground service of type
 * mediaProjection. The core starts this service with the capture grant ("result_code",
 * "result_data"); it goes foreground, makes the projection and hands it to the core's
 * startCaptureScreen. The core stops it when capture stops.
 */
public class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getSimpleName();
    /**
     * Used both to create the channel and to build the notification, so the two must match.
     */
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onStartCommand before binding, so it is ready when the bind callback runs. It can be
     * null if the projection could not be made.
     */
    private MediaProjection mediaProjection;
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GarminUsbLinkServerApp.logInfo(TAG, "core service connected");
            ((GarminUsbLinkCoreService.LocalBinder) service).getService()
                    .startCaptureScreen(mediaProjection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GarminUsbLinkServerApp.logInfo(TAG, "core service disconnected");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Called on every start; creating a channel with an existing id does not add a second one.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.capture_channel_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.capture_notification_title))
                .setContentText(getString(R.string.capture_notification_content,
                        getString(R.string.app_name)))
                .build();
        // The projection may only be made once the service is in the foreground.
        startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        // A missing extra gives 0 and null, which reach createMediaProjection unchanged.
        int resultCode = intent.getIntExtra("result_code", 0);
        Intent resultData = intent.getParcelableExtra("result_data");
        mediaProjection = AppUtils.createMediaProjection(resultCode, resultData);
        GarminUsbLinkServerApp.logInfo(TAG, "projection made: " + (mediaProjection != null));

        // BIND_AUTO_CREATE creates the core service if it is not running. The result is kept so
        // onDestroy unbinds only a real binding.
        serviceBound = bindService(new Intent(this, GarminUsbLinkCoreService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        // Not restarted after being killed, so onStartCommand never receives a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the started path is used; binding to this service is not offered.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // STOP_FOREGROUND_REMOVE also takes away the capture notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
