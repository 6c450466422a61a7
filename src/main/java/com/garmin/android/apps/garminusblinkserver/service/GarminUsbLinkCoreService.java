/*
 * Bound, sticky Android service that sits at the centre of a phone-to-sink link. It owns the USB
 * accessory session, the Bluetooth link, the mock location provider, screen capture into an H.264
 * encoder thread, a foreground-app monitor that raises warnings, and a tiny blinking overlay.
 * Calls must come in order: setupAccessoryTransport stores the file descriptor and listeners, then
 * startAccessoryTransport builds the transport. Only after that can startBluetoothTransport and
 * startMockLocationService borrow its channel. Sink size and dpi arrive as messages on coreHandler
 * and set sinkReady, and only then does startCaptureScreen create the encoder thread. Overlay and
 * blink state lives in static flags shared by every instance, so onDestroy resets them.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.UsbDataListener;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherActivity;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherConfig;
import com.garmin.android.apps.garminusblinkserver.launcher.PopPIPModeActivity;
import com.garmin.android.apps.garminusblinkserver.monitor.ForegroundAppMonitor;
import lib.usblink.core.protocol.session.channel.BtConfigHolder;
import lib.usblink.core.protocol.session.channel.MotionLevel;
import shared.core.app.context.util.AppContextProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

/**
 * Clients reach it in-process through LocalBinder, then call its start, stop and show methods
 * directly. Most transport methods quietly do nothing while the matching component is null.
 */
public class GarminUsbLinkCoreService extends Service
{
    /**
     * Returned from onBind so a client in the same process can cast the binder and get this very
     * service instance.
     */
    public class LocalBinder extends Binder
    {
        public GarminUsbLinkCoreService getService()
        {
            return GarminUsbLinkCoreService.this;
        }
    }
    
    private static final String TAG = GarminUsbLinkCoreService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    /**
     * Held weakly, so getMediaProjection can return null even when projectionRef itself is set.
     * Callers must check for that.
     */
    private WeakReference<MediaProjection> projectionRef;
    private ParcelFileDescriptor accessoryFd;
    private UsbDataListener accessoryLink;
    /**
     * Both listener references come from setupAccessoryTransport and are passed on to the
     * accessory and Bluetooth transports. coreHandler also uses the connection listener to report
     * sink info.
     */
    private WeakReference<BtConfigHolder.ConnectionListener> sinkCallbackRef;
    private WeakReference<BtConfigHolder.StatusListener> callbackRef;
    
    private AccessoryTransport accessoryTransport;
    private BluetoothLinkService bluetoothTransport;
    private MockLocationProvider mockLocationService;
    private ForegroundAppMonitor blockChecker;
    private AlertDialog mWarningDialog;
    private View mWarningView;
    private BtConfigHolder.DeviceInfo deviceInfo;
    
    /// Video Encoding 
    private ScreenCaptureH264Thread captureThread;
    /**
     * Sink geometry is filled in from the first valid sink-info message. It feeds both the bit
     * rate formula and the encoder thread's size and dpi.
     */
    private int sinkWidth;
    private int sinkHeight;
    private int sinkDpi;
    /**
     * The encoding value is passed through to ScreenCaptureH264Thread unchanged. videoBitRate is
     * recomputed from getDynamicBitRate each time a new capture thread is created.
     */
    private int videoEncoding = 0;
    private int videoBitRate = 0;
    private final int frameRate = 25;
    private final int bitRateFactor = 15;
    /////////////////////////////////////// Overlay
    private Handler handler = new Handler();
    /**
     * These static flags are shared by all instances. setBlinking, setupBlinkOverlay and onDestroy
     * read and reset them, so a re-created service starts with an overlay that needs to be set up
     * again.
     */
    private static boolean blinkToggle = true;
    private static boolean overlayReady = false;
    private static boolean blinkRunning = false;
    private ImageView overlayView;
    private Bitmap blinkBitmapA;
    private Bitmap blinkBitmapB;
    private int[] blinkPixelsA;
    private int[] blinkPixelsB;
    
    private boolean sinkReady;
    private boolean systemAlertAllowed = false;
    /**
     * Stays -1 until the first onConfigurationChanged, so callers of getDeviceOrientation must
     * handle that value.
     */
    private int deviceOrientation = -1;
    private WindowManager windowManager = null;
    /////////////////////////////////////// Blink Region
    private int blinkSize = 5;
    
    /** This is set by the launcher. Set it to null when the launcher finishes. */
    private WeakReference<LauncherActivity> launcherRef = null;
    
    /**
     * Runs on the thread that created the service. startAccessoryTransport hands it to
     * AccessoryTransport, which is how message 1 (sink info) and message 2 (stop capture) reach
     * this service.
     */
    final Handler coreHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            switch (msg.what)
            {
                // Message 2 runs stopCaptureScreen, which also clears sinkReady, so the next
                // sink-info message is negotiated again.
                case 2:
                    stopCaptureScreen();
                    break;
                // Message 1 carries the sink's display parameters. After one valid message, later
                // ones are ignored until capture is stopped.
                case 1:
                    if (sinkReady)
                    {
                        // initial negotiation only one time.
                        break;
                    }
                    
                    // A key missing from the bundle reads as 0. A width or height of 0 still
                    // passes the check below, but dpi 0 does not.
                    Bundle data = msg.getData();
                    sinkWidth = data.getInt("sinkwidth");
                    sinkHeight = data.getInt("sinkheight");
                    sinkDpi = data.getInt("sinkdpi");
                    videoEncoding = data.getInt("sinkvideoencoding");
                    
                    // The accepted ranges are width and height 0 to 4096 and dpi 60 to 640. For
                    // example, 1280x720 at 160 dpi sets sinkReady, while 1280x720 at 700 dpi
                    // leaves it false, so the next message 1 is parsed again. The geometry fields
                    // keep the rejected values either way.
                    if (!(sinkWidth < 0 || sinkWidth > 4096 || sinkHeight < 0 || sinkHeight > 4096 ||
                          sinkDpi < 60 || sinkDpi > 640))
                        sinkReady = true;
                        
                    // The listener is told about every sink-info message handled here, valid or
                    // not, as long as the weakly held listener is still alive.
                    if (sinkCallbackRef != null && sinkCallbackRef.get() != null)
                    {
                        sinkCallbackRef.get().onSinkInfoReceived();
                    }
                    break;
                    
            }
        }
    };
    
    public int getDeviceOrientation()
    {
        return deviceOrientation;
    }
    
    /**
     * accessoryFd is left in place, so a later startAccessoryTransport builds a new transport on
     * the same descriptor without calling setup again.
     */
    public void stopAccessoryTransport()
    {
        if (accessoryTransport != null)
        {
            accessoryTransport.stopSession();
            accessoryTransport = null;
            GarminUsbLinkServerApp.logInfo(TAG, "stopAccessoryTransport");
        }
    }
    
    public void stopBluetoothTransport()
    {
        if (bluetoothTransport != null)
        {
            bluetoothTransport.quit();
            bluetoothTransport = null;
            GarminUsbLinkServerApp.logDebug("stopBluetoothTransport!");
        }
    }
    
    /**
     * Relies on startBluetoothTransport having created bluetoothTransport. It turns Bluetooth on
     * before connecting to the given address.
     */
    public void bluetoothConnect(String address)
    {
        bluetoothTransport.enableBluetooth(true);
        
        bluetoothTransport.connectBt(address,false);
    }
    
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i)
    {
        return super.bindService(intent, serviceConnection, i);
    }
    
    /**
     * Blinking stops first, and on Q and above the capture foreground service is stopped. Then the
     * projection and encoder thread are torn down, if either exists.
     */
    public void stopCaptureScreen()
    {
        setBlinking(false);
        // From Q on, capture runs under ForegroundService, which setupCaptureScreenConfig started,
        // so it is stopped here whether or not a thread exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent stopIntent = new Intent(this, ForegroundService.class);
            stopService(stopIntent);
        }
        
        // Clearing sinkReady here means capture cannot restart until a new sink-info message
        // passes validation in coreHandler.
        if (captureThread != null || projectionRef != null)
        {
            GarminUsbLinkServerApp.logDebug("stopCaptureScreen()");
            sinkReady = false;
            
            if (projectionRef != null && projectionRef.get() != null)
            {
                projectionRef.get().stop();
                projectionRef = null;
            }
            
            if (captureThread != null)
            {
                captureThread.stopCapture();
                captureThread = null;
            }
        }
        else
        {
            GarminUsbLinkServerApp.logInfo(TAG, "stopCaptureScreen already stopped");
        }
    }
    
    public void stopBlockChecker()
    {
        if (blockChecker != null)
        {
            blockChecker.stop();
        }
    }
    
    public void stopMockLocationService()
    {
        if (mockLocationService != null)
        {
            mockLocationService.release();
            mockLocationService = null;
            GarminUsbLinkServerApp.logDebug("stopMockLocationService!");
        }
    }
    
    public void refreshBlockChecker()
    {
        if (blockChecker != null)
        {
            blockChecker.refreshAppList();
        }
    }
    
    /**
     * PopPIPModeActivity finishes as soon as it has entered picture-in-picture, so no launcher
     * picture-in-picture is left to close; the request is only logged.
     */
    public void stopLauncherPip()
    {
        GarminUsbLinkServerApp.logInfo(TAG, "stopLauncherPip");
    }
    
    public void refreshLauncher()
    {
        LauncherConfig.getInstance().reload();
    }
    
    /**
     * Does nothing until setupBlinkOverlay has set overlayReady. The blinkRunning flag keeps
     * repeated calls with the same value from stacking runnables.
     */
    public synchronized void setBlinking(boolean toggle)
    {
        if (!overlayReady)
        {
            return;
        }
        if (toggle && !blinkRunning)
        {
            // Removing pending callbacks before posting keeps exactly one blink chain alive.
            // Otherwise two chains would each swap the bitmap and cancel each other's toggle.
            handler.removeCallbacks(blinkRunnable);
            handler.post(blinkRunnable);
            blinkRunning = true;
        }
        else if (!toggle && blinkRunning)
        {
            handler.removeCallbacks(blinkRunnable);
            blinkRunning = false;
        }
    }
    
    public boolean requestBluetoothPairDevice()
    {
        if (bluetoothTransport == null)
        {
            GarminUsbLinkServerApp.logInfo(TAG, "requestBluetoothPairDevice(): null mBluetoothTransportThread.");
            return false;
        }
        
        return bluetoothTransport.requestPairDevice();
    }
    
    /**
     * Forwarded only while the accessory transport exists. Otherwise the state is dropped.
     */
    public void reportMobileScreenState(int state)
    {
        if (accessoryTransport != null)
        {
            accessoryTransport.reportMobileScreenState(state);
        }
    }
    
    public void issueSessionRequest()
    {
        if (accessoryTransport != null)
        {
            accessoryTransport.sendDeviceInfo();
        }
        GarminUsbLinkServerApp.logInfo(TAG, "Issue Session Request: sServerInitSettingStage = " +
                                       GarminUsbLinkServerApp.sServerInitSettingStage);
    }
    
    /**
     * Passes both flags to the accessory session. Nothing is sent before startAccessoryTransport.
     */
    public void configureAccessory(boolean blinkState, boolean safetyState)
    {
        if (accessoryTransport != null)
        {
            accessoryTransport.sendSafetyMaskState(blinkState, safetyState);
        }
    }
    
    /**
     * NEW_TASK is needed because the activity is started from a service context, and NO_ANIMATION
     * keeps the switch into picture-in-picture quiet.
     */
    private void startPipModeActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, PopPIPModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Multiplies width by height by the 25 fps frame rate by the ordinal of HIGH_MOTION, all in
     * int arithmetic, then scales by 0.15 and truncates.
     */
    public int getDynamicBitRate()
    {
        // Example: an 800x480 sink gives 800*480*25 = 9,600,000. Times 0.15 that is 1,440,000 bits
        // per second for each unit of the HIGH_MOTION ordinal.
        return (int) (sinkWidth * sinkHeight * frameRate * MotionLevel.HIGH_MOTION.ordinal() * 0.15);
    }
    
    public MediaProjection getMediaProjection()
    {
        return projectionRef == null ? null : projectionRef.get();
    }
    
    public boolean isMockLocationRunning()
    {
        boolean isServiceRunning = false;
        
        if (mockLocationService != null)
        {
            isServiceRunning = mockLocationService.isServiceReady();
        }
        
        return isServiceRunning;
    }
    
    public void sendUseAdbRequest(int action)
    {
        if (accessoryTransport != null)
        {
            boolean success = accessoryTransport.sendUseAdbRequest(action);
            if (success)
            {
                GarminUsbLinkServerApp.logInfo(TAG, "CoreService: adb request ok!!");
            }
            else
            {
                GarminUsbLinkServerApp.logInfo(TAG, "CoreService: adb request! failed");
            }
        }
    }
    
    public void setBlockCheckerEnabled(boolean isActive)
    {
        if (blockChecker != null)
        {
            blockChecker.setEnabled(isActive);
        }
        if (isActive && isMockLocationRunning())
        {
            mockLocationService.startMockLocation();
        }
    }
    
    public void setLauncherActivity(LauncherActivity launcherActivity)
    {
        launcherRef = new WeakReference<>(launcherActivity);
    }
    
    public void setSystemAlertWindowAllowed(boolean allow)
    {
        systemAlertAllowed = allow;
    }
    
    /**
     * Only stores its arguments. The two listeners are held weakly, while deviceInfo is held
     * strongly. It must run before startAccessoryTransport.
     */
    public void setupAccessoryTransport(ParcelFileDescriptor fileDescriptor, BtConfigHolder.DeviceInfo deviceInfo,
                  BtConfigHolder.ConnectionListener connectionListener,
                  BtConfigHolder.StatusListener statusListener)
    {
        accessoryFd = fileDescriptor;
        callbackRef = new WeakReference<>(statusListener);
        sinkCallbackRef = new WeakReference<>(connectionListener);
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * The resultCode and intent are the media projection consent result.
     */
    public void setupCaptureScreenConfig(int resultCode, Intent intent)
    {
        GarminUsbLinkServerApp.logInfo(TAG, "setupCaptureScreenConfig");
        
        // From Q on, a projection must be created inside a foreground service, so the consent
        // result is handed to ForegroundService as extras. Below Q the projection is created here
        // and capture starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent captureIntent = new Intent(this, ForegroundService.class);
            captureIntent.putExtra("result_code", resultCode);
            captureIntent.putExtra("result_data", intent);
            ContextCompat.startForegroundService(getApplicationContext(), captureIntent);
        }
        else
        {
            startCaptureScreen(AppUtils.createMediaProjection(resultCode, intent));
        }
    }
    
    /**
     * Returns -1 when setupAccessoryTransport has not supplied a descriptor, and 0 otherwise,
     * whether the transport was new or reused.
     */
    public int startAccessoryTransport()
    {
        int result = -1;
        
        if (accessoryFd == null)
        {
            GarminUsbLinkServerApp.logDebug(
                "you didn't call setupAccessoryTransport first!");
            result = -1;
        }
        else
        {
            String debugMessage = null;
            // accessoryLink is taken only when the transport is first built. The capture thread
            // later sends encoded frames through this frame callback.
            if (accessoryTransport == null)
            {
                debugMessage = "startAccessoryTransport1!";
                accessoryTransport = new AccessoryTransport(accessoryFd, coreHandler, deviceInfo,
                        sinkCallbackRef, callbackRef);
                accessoryLink = accessoryTransport.getFrameCallback();
                
            }
            else
            {
                debugMessage = "startAccessoryTransport2!";
            }
            
            GarminUsbLinkServerApp.logDebug(debugMessage);
            // Runs on both paths, so calling start again on a live transport resets its session
            // rather than failing.
            accessoryTransport.reset();
            GarminUsbLinkServerApp.logDebug("startAccessoryTransport already running");
            result = 0;
        }
        
        return result;
    }
    
    /**
     * Must follow startAccessoryTransport, because the Bluetooth service is built on a weak
     * reference to the accessory transport's channel. It also gets the same two listener
     * references.
     */
    public void startBluetoothTransport()
    {
        if (bluetoothTransport == null)
        {
            bluetoothTransport = new BluetoothLinkService(new WeakReference<>(this.accessoryTransport.getChannel()), sinkCallbackRef, callbackRef);
            bluetoothTransport.start();
            GarminUsbLinkServerApp.logDebug("startBluetoothTransport!");
        }
        else
        {
            GarminUsbLinkServerApp.logInfo(TAG, "startBluetoothTransport already running");
        }
    }
    
    /**
     * A null projection stops any capture in progress. A valid one is always kept and gets a stop
     * callback, but the encoder thread starts only once the sink is ready and no thread exists
     * yet.
     */
    public void startCaptureScreen(final MediaProjection mediaProjection)
    {
        if (mediaProjection == null)
        {
            GarminUsbLinkServerApp.logDebug(
                "Media projection is null");
            stopCaptureScreen();
            return;
        }
        
        // Keep the reference
        projectionRef = new WeakReference<>(mediaProjection);
        // When the system or user ends the projection, the callback broadcasts an intent that
        // other components treat as a back-key press. Passing a null handler makes the callback
        // run on the calling thread's looper.
        mediaProjection.registerCallback(new MediaProjection.Callback()
        {
            @Override
            public void onStop()
            {
                super.onStop();
                GarminUsbLinkServerApp.logInfo(TAG,
                                               "service media project stop is called!");
                AppContextProvider.getContext().sendBroadcast(
                    new Intent("com.garmin.intent.user_press_back_key"));
            }
            
        }, null);
        
        GarminUsbLinkServerApp.logInfo(TAG,
                                       "startCaptureScreen()");
        // If the sink is not ready, the projection stays registered but no encoder runs. A later
        // call after sink negotiation can start it.
        if (!sinkReady)
        {
            GarminUsbLinkServerApp.logInfo(TAG, "Sink not available!!");
            return;
        }
        GarminUsbLinkServerApp.logDebug("Encoding: " + videoEncoding);
        
        // Only one encoder thread exists at a time. A second call while it runs changes nothing
        // except replacing projectionRef and adding one more stop callback.
        if (captureThread == null)
        {
            videoBitRate = getDynamicBitRate();
            GarminUsbLinkServerApp.logDebug(
                "Video Encoding - Dynamic BIT RATE:" + videoBitRate);
                
            captureThread = new ScreenCaptureH264Thread(sinkWidth, sinkHeight,
                    sinkDpi, videoEncoding, videoBitRate, frameRate, 3,
                    projectionRef, accessoryLink);
            captureThread.start();
        }
    }
    
    /**
     * Any previous monitor is stopped before it is replaced, so only one monitor drives the
     * warning UI at a time.
     */
    public void startBlockChecker()
    {
        // This local handler shadows the handler field, and the monitor gets this fresh Handler
        // for the current thread's looper.
        Handler handler = new Handler();
        if (blockChecker != null)
        {
            stopBlockChecker();
        }
        
        // The listener maps monitor events to UI. onRefresh pushes the picture-in-picture
        // activity, and onStateChanged shows or clears a warning.
        blockChecker = new ForegroundAppMonitor(new ForegroundAppMonitor.ForegroundListener<Boolean>()
        {
            public void onRefresh()
            {
                startPipModeActivity();
            }
            
            public void onStateChanged(Boolean isBlocking, int type)
            {
                GarminUsbLinkServerApp.logInfo(TAG, "block: " + isBlocking +
                                               ", who: " + type);
                                               
                // A new warning is shown only when no dialog is currently showing, so repeated
                // blocking events do not stack dialogs. Type 0 chooses the dialog, and any other
                // type chooses the full-screen view.
                if (isBlocking && (mWarningDialog == null || !mWarningDialog.isShowing()))
                {
                    if (type == 0)
                    {
                        showWarningDialog();
                    }
                    else
                    {
                        showWarningView();
                    }
                }
                else if (!isBlocking)
                {
                    dismissWarning();
                }
            }
            
        }, handler, getBaseContext());
        // The monitor gets a reference to this service before it runs.
        blockChecker.setLinkService(this);
        blockChecker.run();
    }
    
    public void startLauncher()
    {
        Intent intent = new Intent();
        intent.setClass(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Like the Bluetooth link, this needs accessoryTransport to exist, because the provider reads
     * through its channel. A second call while the provider exists does nothing.
     */
    public void startMockLocationService()
    {
        if (mockLocationService == null)
        {
            mockLocationService = new MockLocationProvider(this, new WeakReference<>(accessoryTransport.getChannel()));
            mockLocationService.start();
            GarminUsbLinkServerApp.logDebug(
                "startMockLocationService!");
        }
    }
    
    private void showWarningView()
    {
        // A view already shown stays; without overlay permission, as for the dialog, none is
        // added.
        if (mWarningView != null || !overlayAllowed())
        {
            return;
        }
        // Inflated with no parent because it is added straight to the window manager as its own
        // overlay window.
        mWarningView = View.inflate(this, R.layout.warning_message_layout,
                                    null);
        WindowManager.LayoutParams params;
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            
        }
        
        // The view is not focusable, so input keeps going to the app beneath it. It stays until
        // dismissWarning removes it.
        params = new WindowManager.LayoutParams(windowType,
                                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mWarningView, params);
    }
    
    /**
     * The check showWarningDialog makes before it shows: from M on, an overlay needs the
     * draw-over-other-apps permission or systemAlertAllowed.
     */
    private boolean overlayAllowed()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
                || systemAlertAllowed;
    }
    
    /**
     * Builds a non-cancelable overlay dialog whose OK button starts the launcher and shows a
     * spinner instead of closing the dialog.
     */
    private void showWarningDialog()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            GarminUsbLinkServerApp.logInfo(TAG,
                                           "Is draw permission granted? " +
                                           Settings.canDrawOverlays(this)
                                           + ", Is SystemAlertWindowAllowed? " +
                                           systemAlertAllowed);
            if (!Settings.canDrawOverlays(this) && !systemAlertAllowed)
            {
                return;
            }
            
        }
        GarminUsbLinkServerApp.logInfo(TAG,
                                       "showWarningDialog!!!");
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_layout, null);
        TextView mTextView = (TextView) view.findViewById(R.id.message);
        mTextView.setText(getString(R.string.warning_message_launch_forbidden_app));
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Built on the application context rather than an activity, so the window type set below
        // must be an overlay type or show would fail.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContextProvider.getContext());
        builder.setTitle(R.string.observer_dialog_title)
        .setCancelable(false)
        .setPositiveButton(getString(android.R.string.ok), null)
        .setView(view);
        mWarningDialog = builder.create();
        
        // The button's click listener is replaced only after the dialog is shown. This overrides
        // AlertDialog's default dismiss-on-click, so the dialog stays up with the progress bar
        // visible until dismissWarning closes it.
        mWarningDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button b = mWarningDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        startLauncher();
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        
        // TYPE_APPLICATION_OVERLAY is required from O on, and TYPE_SYSTEM_ALERT is used before O.
        // The type must be set before show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mWarningDialog.getWindow()
            .setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        else
        {
            mWarningDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mWarningDialog.show();
        // A dim amount of 1.0 blacks out everything behind the dialog. The attributes are applied
        // after show, when the window exists.
        WindowManager.LayoutParams lp = mWarningDialog.getWindow()
                                        .getAttributes();
        lp.dimAmount = 1.0F;
        mWarningDialog.getWindow().setAttributes(lp);
        mWarningDialog.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
    
    /**
     * Marks the monitor as inactive, then closes whichever warning is up. Both warnings can be
     * cleared in one call.
     */
    public void dismissWarning()
    {
        if (blockChecker != null)
        {
            blockChecker.setActive(false);
        }
        if (mWarningDialog != null)
        {
            mWarningDialog.dismiss();
        }
        // removeView throws if the view is not attached. The exception is caught so the dismissal
        // path never crashes the service.
        try
        {
            if (mWarningView != null)
            {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mWarningView);
                mWarningView.setVisibility(View.GONE);
                mWarningView = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs the current time once per second while posted.
     */
    private Runnable clockTicker = new Runnable()
    {
        @Override
        public void run()
        {
            GarminUsbLinkServerApp.logInfo(TAG, new Date().toString());
            handler.postDelayed(this, 1000);
        }
    };
    
    /**
     * Every bind gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        GarminUsbLinkServerApp.logInfo(TAG, "onBind()");
        return binder;
    }
    
    /**
     * Stores the new orientation so callers can read it through getDeviceOrientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        GarminUsbLinkServerApp.logInfo(TAG, "device rotation changed:" + newConfig.orientation);
        deviceOrientation = newConfig.orientation;
    }
    
    @Override
    public void onDestroy()
    {
        // The overlay is removed before capture is stopped. Capture is stopped only if a thread
        // or a projection exists.
        handler.removeCallbacks(clockTicker);
        handler.removeCallbacks(blinkRunnable);
        // windowManager is set only by setupBlinkOverlay, so the blink overlay is removed only if
        // it was added.
        if (windowManager != null)
        {
            windowManager.removeView(overlayView);
        }
        // The static flags are reset so that a later instance's setBlinking and setupBlinkOverlay
        // start from scratch.
        overlayReady = false;
        blinkRunning = false;
        GarminUsbLinkServerApp.logDebug("onDestroy");
        if (captureThread != null || projectionRef != null)
        {
            stopCaptureScreen();
        }
        
        super.onDestroy();
    }
    
    /**
     * START_STICKY asks the system to re-create the service after it is killed. No startup work is
     * done here, because everything is driven through the binder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        GarminUsbLinkServerApp.logInfo(TAG,
                                       "Garmin Usb Core service is started!");
        return Service.START_STICKY;
    }
    
    /**
     * Adds a 5x5 overlay at the bottom-left corner once per service life. The overlayReady flag
     * stops repeat calls, and setBlinking later animates the overlay.
     */
    public synchronized void setupBlinkOverlay()
    {
        // Without overlay permission, as for the warnings, no overlay is added and nothing blinks.
        if (overlayReady || !overlayAllowed())
        {
            return;
        }
        
        // Each array holds blinkSize squared pixels, so 25 for the default size of 5, laid out row
        // by row as createBitmap expects.
        blinkPixelsA = new int[blinkSize * blinkSize];
        blinkPixelsB = new int[blinkSize * blinkSize];
        // In ARGB_8888 both fills have an alpha of 1 out of 255, so both squares are almost
        // invisible. One is white and one is black.
        Arrays.fill(blinkPixelsA, 0x01ffffff);
        Arrays.fill(blinkPixelsB, 0x01000000);
        blinkBitmapA = Bitmap.createBitmap(blinkPixelsA, blinkSize, blinkSize, Bitmap.Config.ARGB_8888);
        blinkBitmapB = Bitmap.createBitmap(blinkPixelsB, blinkSize, blinkSize, Bitmap.Config.ARGB_8888);
        overlayView = new ImageView(this);
        
        // The window is neither focusable nor touchable, so it never steals input. TYPE_PHONE is
        // used below O.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
            
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        
        // With x and y at 0, the square is pinned to the bottom-left corner of the screen.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        // Keeping the window manager in the field is what lets onDestroy know an overlay was added
        // and remove it.
        windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, params);
        overlayReady = true;
        blinkRunning = false;
    }
    
    /**
     * Each run shows one bitmap, flips the shared toggle and reschedules itself 50 ms later. That
     * gives 20 swaps a second, or one full white-black cycle every 100 ms, until setBlinking or
     * onDestroy removes it.
     */
    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (overlayView != null)
            {
                overlayView.setImageBitmap(blinkToggle ? blinkBitmapA : blinkBitmapB);
            }
            // The toggle flips even when overlayView is null, so the alternation keeps its phase.
            blinkToggle = !blinkToggle;
            handler.postDelayed(blinkRunnable, 50);
        }
    };
    
    /**
     * Finishes the launcher registered through setLauncherActivity, if it is still alive.
     */
    public void finishLauncher()
    {
        if (launcherRef != null && launcherRef.get() != null)
        {
            GarminUsbLinkServerApp.logInfo(TAG, "finish launcher");
            launcherRef.get().finish();
            // Clearing the reference makes a second finishLauncher call do nothing.
            launcherRef = null;
        }
    }
}
