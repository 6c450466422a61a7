/*
 * Keeps the phone's Bluetooth headset (HF) and A2DP profiles connected to one remote device, and
 * talks to a client over a MessageChannel registered under id 5. connectBt resolves the address
 * and either starts pairing (createBond plus a pairing receiver) or requests the two profile
 * proxies. When a proxy arrives, profileListener starts checkProfileStatus, which polls that
 * profile once a second on a HandlerThread for up to 31 s. It connects or disconnects devices as
 * needed and reports to the ConnectionListener once both profiles are connected. dispatchMessage
 * sets the holdOn flags that allow connect requests, and BtStateReceiver feeds adapter, ACL and
 * bond broadcasts back into connectBt or the listener. start registers the state receiver and
 * sends the local adapter name, and quit undoes the receivers, polling and proxies.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import lib.usblink.core.protocol.session.channel.BtConfigHolder;
import lib.usblink.core.protocol.session.channel.MessageChannel;
import lib.usblink.core.protocol.session.channel.MessageService;
import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class BluetoothLinkService extends MessageService {

    private static String TAG = BluetoothLinkService.class.getSimpleName();
    /**
     * Held weakly, so get() can return null at any time; every use of these three references
     * checks for null first and skips the send or callback when it is null.
     */
    private WeakReference<MessageChannel> channelRef;
    private WeakReference<BtConfigHolder.ConnectionListener> listenerRef;
    private WeakReference<BtConfigHolder.StatusListener> statusListenerRef;

    /**
     * Null until profileListener.onServiceConnected stores the proxy; while null,
     * checkProfileStatus skips the matching profile branch, and connectOrDisconnectProfile does
     * nothing for that profile.
     */
    private BluetoothHeadset headsetProfile;
    private BluetoothA2dp a2dpProfile;
    private BtStateReceiver updateReceiver = null;
    private BtStateReceiver pairingReceiver = null;
    /**
     * Set from the return value of getProfileProxy; once true, connectBt calls checkProfileStatus
     * directly instead of requesting the proxy again, and quit closes the proxy and clears the
     * flag.
     */
    private boolean headsetProxyRequested = false;
    private boolean a2dpProxyRequested = false;
    private boolean pendingConnect = false;
    /**
     * Target of every address comparison in the polling and the broadcast receiver; set by
     * connectBt, and only when the address passes getRemoteDevice.
     */
    private BluetoothDevice remoteDevice = null;
    /**
     * Rebuilt on each scan as the first bonded device found in STATE_CONNECTED on that profile,
     * whether or not it is remoteDevice.
     */
    private BluetoothDevice connectedHfDevice = null;
    private BluetoothDevice connectedA2dpDevice = null;
    /**
     * Hold BluetoothProfile STATE_* values for remoteDevice only, as seen in the last scan;
     * isBtServiceConnected needs both at STATE_CONNECTED.
     */
    private int a2dpState = BluetoothProfile.STATE_DISCONNECTED;
    private int hfState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * profileThread is started in the constructor, while the handler on its looper is created on
     * the first poll that needs to reschedule; stopCheckProfileThread nulls both.
     */
    private Handler profileHandler = null;
    private HandlerThread profileThread = null;
    /**
     * Wall-clock start (ms) of the current 31 s polling window; connectBt resets it to 0.
     */
    private long checkStartTime = 0L;
    /**
     * Default true blocks the connect request for remoteDevice until dispatchMessage receives what
     * 3 (HF) or 4 (A2DP) with a value that clears it.
     */
    private boolean holdOnHfConnect = true;
    private boolean holdOnA2dpConnect = true;
    /**
     * Count how many polls found remoteDevice disconnected. They are reset by connectBt and
     * compared with 25 once the window ends. At one poll per second, a profile that stays
     * disconnected reaches about 31 counts in the window, which passes 25.
     */
    private int hfConnectCount = 0;
    private int a2dpConnectCount = 0;
    /**
     * Limits sendRestartCommand to one send per connectBt call.
     */
    private boolean restartBtSent = false;
    /**
     * Receives the proxies requested in connectBt; each proxy that connects triggers an immediate
     * check of its own profile, which is what starts the polling loop.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Defaults to the headset id; profiles other than HEADSET and A2DP return before any
            // state is touched.
            int profileId = BluetoothProfile.HEADSET;
            if(profile == BluetoothProfile.HEADSET) {
                GarminUsbLinkServerApp.logInfo(TAG, "HEADSET: onServiceConnected. profile = " + profile);
                BluetoothLinkService.this.headsetProfile = (BluetoothHeadset)proxy;
            } else {
                if(profile != BluetoothProfile.A2DP) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "A2DP: onServiceConnected. profile = " + profile);
                BluetoothLinkService.this.a2dpProfile = (BluetoothA2dp)proxy;
                profileId = BluetoothProfile.A2DP;
            }

            // Runs on the callback thread of the proxy connection; from here the profile's own
            // check task keeps the loop going.
            BluetoothLinkService.this.checkProfileStatus(profileId);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Disconnection only logs; the stored proxy field is left as it is, and the proxies
            // are cleared only in quit.
            if(profile == BluetoothProfile.HEADSET) {
                GarminUsbLinkServerApp.logInfo(TAG, "HEADSET: onServiceDisconnected. profile = " + profile);
            } else {
                if(profile != BluetoothProfile.A2DP) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "A2DP: onServiceDisconnected. profile = " + profile);
            }

        }
    };
    /**
     * Posted with a 1000 ms delay on profileHandler; if HF became connected in the meantime the
     * run does nothing, so no further poll is chained.
     */
    private Runnable hfCheckTask = new Runnable() {
        @Override
        public void run() {
            if(BluetoothLinkService.this.hfState != BluetoothProfile.STATE_CONNECTED) {
                BluetoothLinkService.this.checkProfileStatus(BluetoothProfile.HEADSET);
            }
        }
    };
    /**
     * A2DP counterpart of hfCheckTask, gated on a2dpState.
     */
    private Runnable a2dpCheckTask = new Runnable() {
        @Override
        public void run() {
            if(BluetoothLinkService.this.a2dpState != BluetoothProfile.STATE_CONNECTED) {
                BluetoothLinkService.this.checkProfileStatus(BluetoothProfile.A2DP);
            }
        }
    };



    /**
     * Registers the channel under id 5, the same id that sendRestartCommand and sendBtName pass to
     * sendMessage, and starts the polling thread so that its looper exists when the first handler
     * is built.
     */
    BluetoothLinkService(WeakReference<MessageChannel> channel, WeakReference<BtConfigHolder.ConnectionListener> listener, WeakReference<BtConfigHolder.StatusListener> statusListener) {
        this.channelRef = channel;
        this.listenerRef = listener;
        this.statusListenerRef = statusListener;
        this.registerChannel(5, channel.get());
        this.profileThread = new HandlerThread("HandlerThread");
        this.profileThread.start();
    }

    /**
     * Polls one profile (HEADSET or A2DP) for remoteDevice and updates hfState or
     * a2dpState, which take the BluetoothProfile STATE_* values. While either profile is not
     * connected it re-posts itself every 1000 ms, but only until 31 s have passed since
     * checkStartTime. After that it stops polling and may ask the client to restart its Bluetooth
     * once.
     */
    private void checkProfileStatus(int profileId) {
        // A failed check returns before anything is posted, so it also ends any polling chain that
        // called in here.
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }

        // Without a usable remoteDevice there is nothing to compare against; returning here also
        // stops the 1 s reschedule.
        if(this.remoteDevice == null || this.remoteDevice.getAddress() == null || this.remoteDevice.getAddress().isEmpty()) {
            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: no mRemoteDevice info. return.");
            return;
        }

        // Zero means no window is running; the first check after connectBt reset it starts the 31
        // s window.
        if(this.checkStartTime == 0L) {
            this.checkStartTime = System.currentTimeMillis();
        }

        // If this profile's proxy is still null, the branch is skipped but the readiness check
        // below still runs and reposts the task.
        if(profileId == BluetoothProfile.HEADSET && this.headsetProfile != null) {
            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: HEADSET");

            try {
                // Each scan records the HF-connected device afresh.
                this.connectedHfDevice = null;
                // Only bonded devices are examined, so a connected but unbonded device is never
                // seen or disconnected here.
                Iterator bondedIterator = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();

                while(bondedIterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice)bondedIterator.next();
                    if(device != null) {
                        // States of devices other than remoteDevice are ignored, except
                        // STATE_CONNECTED, which records the device so that the check below can
                        // disconnect it.
                        switch(this.headsetProfile.getConnectionState(device)) {
                            case BluetoothProfile.STATE_CONNECTED:
                                GarminUsbLinkServerApp.logInfo(TAG, "STATE_CONNECTED");
                                this.connectedHfDevice = device;
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "USBLink HF connected. *** ");
                                    this.hfState = BluetoothProfile.STATE_CONNECTED;
                                }
                                break;
                            // Every poll that finds remoteDevice disconnected sends the adapter
                            // name again and adds one to hfConnectCount, which feeds the restart
                            // decision after 31 s.
                            case BluetoothProfile.STATE_DISCONNECTED:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_DISCONNECTED");
                                    this.hfState = BluetoothProfile.STATE_DISCONNECTED;
                                    GarminUsbLinkServerApp.logInfo(TAG, "mHfState STATE_DISCONNECTED: call sendServerBtName();");
                                    this.sendBtName();
                                    ++this.hfConnectCount;
                                }
                                break;
                            case BluetoothProfile.STATE_CONNECTING:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_CONNECTING");
                                    this.hfState = BluetoothProfile.STATE_CONNECTING;
                                }
                                break;
                            case BluetoothProfile.STATE_DISCONNECTING:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_DISCONNECTING");
                                    this.hfState = BluetoothProfile.STATE_DISCONNECTING;
                                }
                        }
                    }

                    // Stop scanning once an HF-connected device is known; drop it if it is not the remote device
                    if(this.connectedHfDevice != null) {
                        // The loop breaks at the first connected device, so at most one foreign HF
                        // device is disconnected per poll; devices after it in the bonded set are
                        // not scanned.
                        if(!this.connectedHfDevice.getAddress().equals(this.remoteDevice.getAddress())) {
                            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: HF disconnect the other device and connect mRemoteDevice");
                            this.connectOrDisconnectProfile(BluetoothProfile.HEADSET, false, this.connectedHfDevice);
                        }
                        break;
                    }
                }

                // No connect is issued while the profile is connected or connecting, which avoids
                // repeated requests during a connect already in progress. STATE_DISCONNECTING
                // still allows one.
                if(this.hfState != BluetoothProfile.STATE_CONNECTED && this.hfState != BluetoothProfile.STATE_CONNECTING) {
                    if(!this.holdOnHfConnect) {
                        this.connectOrDisconnectProfile(BluetoothProfile.HEADSET, true, this.remoteDevice);
                    } else {
                        GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: mHoldOnHFConnectCommand. ******");
                    }
                }
            } catch (Exception e) {
                // The exception is only logged; execution continues to the readiness and
                // reschedule logic below.
                GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: HEADSET error = " + e.toString());
            }
        } else if(profileId == BluetoothProfile.A2DP && this.a2dpProfile != null) {
            // Mirrors the HEADSET branch using the A2DP proxy, connectedA2dpDevice, a2dpState,
            // a2dpConnectCount and holdOnA2dpConnect.
            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: A2DP");

            try {
                this.connectedA2dpDevice = null;
                Iterator bondedIterator = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();

                while(bondedIterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice)bondedIterator.next();
                    if(device != null) {
                        switch(this.a2dpProfile.getConnectionState(device)) {
                            case BluetoothProfile.STATE_DISCONNECTED:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_DISCONNECTED");
                                    this.a2dpState = BluetoothProfile.STATE_DISCONNECTED;
                                    GarminUsbLinkServerApp.logInfo(TAG, "mA2DPState STATE_DISCONNECTED: call sendServerBtName();");
                                    this.sendBtName();
                                    ++this.a2dpConnectCount;
                                }
                                break;
                            case BluetoothProfile.STATE_CONNECTING:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_CONNECTING");
                                    this.a2dpState = BluetoothProfile.STATE_CONNECTING;
                                }
                                break;
                            case BluetoothProfile.STATE_CONNECTED:
                                GarminUsbLinkServerApp.logInfo(TAG, "STATE_CONNECTED");
                                this.connectedA2dpDevice = device;
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "USBLink A2DP connected. ***");
                                    this.a2dpState = BluetoothProfile.STATE_CONNECTED;
                                }
                                break;
                            case BluetoothProfile.STATE_DISCONNECTING:
                                if(device.getAddress().equals(this.remoteDevice.getAddress())) {
                                    GarminUsbLinkServerApp.logInfo(TAG, "STATE_DISCONNECTING");
                                    this.a2dpState = BluetoothProfile.STATE_DISCONNECTING;
                                }
                        }
                    }

                    // Stop scanning once an A2DP-connected device is known; drop it if it is not the remote device
                    if(this.connectedA2dpDevice != null) {
                        // As with HF, only the first connected device is examined and, if foreign,
                        // disconnected before the scan stops.
                        if(!this.connectedA2dpDevice.getAddress().equals(this.remoteDevice.getAddress())) {
                            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: A2DP disconnect the other device and connect mRemoteDevice");
                            this.connectOrDisconnectProfile(BluetoothProfile.A2DP, false, this.connectedA2dpDevice);
                        }
                        break;
                    }
                }

                if(this.a2dpState != BluetoothProfile.STATE_CONNECTED && this.a2dpState != BluetoothProfile.STATE_CONNECTING) {
                    if(!this.holdOnA2dpConnect) {
                        this.connectOrDisconnectProfile(BluetoothProfile.A2DP, true, this.remoteDevice);
                    } else {
                        GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: mHoldOnA2DPConnectCommand. ******");
                    }
                }
            } catch (Exception e) {
                GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: A2DP error = " + e.toString());
            }
        }

        // Ready only when both HF and A2DP report STATE_CONNECTED for remoteDevice.
        if(this.isBtServiceConnected()) {
            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: BT service connected");

            // With isFirstRun set, nothing happens here: the listener is not told, the thread
            // keeps running, and because this is the connected branch no further poll is posted.
            if(!GarminUsbLinkServerApp.isFirstRun) {
                if(this.listenerRef.get() != null) {
                    this.listenerRef.get().onConnectionReady();
                }

                // Polling is torn down once both profiles are up; a later check that needs polling
                // rebuilds the thread and handler below.
                this.stopCheckProfileThread();
                this.disableMicrophone();
            }
        } else {
            GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: connecting BT service.");
            // Recreates the thread after stopCheckProfileThread has nulled it, so polling can
            // restart after a previous success or quit.
            if(this.profileThread == null) {
                this.profileThread = new HandlerThread("HandlerThread");
                this.profileThread.start();
            }

            if(this.profileHandler == null) {
                GarminUsbLinkServerApp.logInfo(TAG, "checkProfileStatus: start check profile state thread.++++++++++++++++++");
                this.profileHandler = new Handler(this.profileThread.getLooper());
            }

            // Example: the first check sets checkStartTime = T. A check at T+30500 ms posts the
            // next one for T+31500, and that one finds 31500 ≥ 31000, takes the else branch and
            // posts nothing more.
            if(System.currentTimeMillis() - this.checkStartTime < 31000L) {
                if(profileId == BluetoothProfile.HEADSET) {
                    this.profileHandler.postDelayed(this.hfCheckTask, 1000L);
                } else {
                    if(profileId != BluetoothProfile.A2DP) {
                        return;
                    }

                    this.profileHandler.postDelayed(this.a2dpCheckTask, 1000L);
                }
            } else if(this.a2dpState == BluetoothProfile.STATE_DISCONNECTED || this.hfState == BluetoothProfile.STATE_DISCONNECTED) {
                GarminUsbLinkServerApp.logInfo(TAG, "mA2dfConnectCount = " + this.a2dpConnectCount + ", mHfConnectCount = " + this.hfConnectCount);
                if(this.a2dpConnectCount > 25 || this.hfConnectCount > 25) {
                    GarminUsbLinkServerApp.logInfo(TAG, "restart HU BT.  ++++++++++ ");
                    if(!this.restartBtSent) {
                        this.restartBtSent = true;
                        this.sendRestartCommand();
                    } else {
                        GarminUsbLinkServerApp.logInfo(TAG, "mRestartBtSent true. -------");
                    }
                }

            }
        }
    }

    /**
     * Calls connect or disconnect on the proxy by reflection, looking up a public one-argument
     * method by name on the proxy's runtime class. A missing method or a failed invoke is caught
     * and only logged. Any profile id other than HEADSET or A2DP, or a null proxy, does nothing.
     */
    private void connectOrDisconnectProfile(int profileId, boolean connect, BluetoothDevice toDevice) {

        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }

        try {
            if(profileId == BluetoothProfile.HEADSET && this.headsetProfile != null) {
                if(connect) {
                    GarminUsbLinkServerApp.logInfo(TAG, "connectProfile: HF toDevice = " + toDevice.getName());
                    this.headsetProfile.getClass().getMethod("connect", BluetoothDevice.class).invoke(this.headsetProfile, toDevice);
                } else {
                    GarminUsbLinkServerApp.logInfo(TAG, "disconnectProfile: HF toDevice = " + toDevice.getName());
                    this.headsetProfile.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(this.headsetProfile, toDevice);
                }
            } else if(profileId == BluetoothProfile.A2DP && this.a2dpProfile != null) {
                if(connect) {
                    GarminUsbLinkServerApp.logInfo(TAG, "connectProfile: A2DP toDevice = " + toDevice.getName());
                    this.a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class).invoke(this.a2dpProfile, toDevice);
                } else {
                    GarminUsbLinkServerApp.logInfo(TAG, "disconnectProfile: A2DP toDevice = " + toDevice.getName());
                    this.a2dpProfile.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(this.a2dpProfile, toDevice);
                }
            }
        } catch (Exception e) {
            GarminUsbLinkServerApp.logInfo(TAG, "connectProfile: exception: " + e.toString());
        }
    }

    /**
     * Sends a payload of just CR LF as message what 5 on service 5; the polling logic uses it as
     * the single restart request after repeated disconnects.
     */
    private void sendRestartCommand() {
        String message = "\r\n";

        byte[] msgAry = message.getBytes(StandardCharsets.UTF_8);


        // The buffer is sized exactly to the bytes, and flip sets position 0 and limit to the
        // length, so the channel sees the whole payload.
        ByteBuffer data = ByteBuffer.allocate(msgAry.length);
        ((Buffer) data).clear();
        data.put(msgAry);
        ((Buffer) data).flip();
        MessageChannel btMessageChannel = this.channelRef.get();
        if(btMessageChannel != null) {
            btMessageChannel.sendMessage(5, 5, data);
            GarminUsbLinkServerApp.logInfo(TAG, "sent restart client bt. +++ ");
        }

    }

    /**
     * Sends the local adapter name followed by CR LF as what 2 on service 5. For an adapter named
     * "Car" the payload is the 5 bytes "Car\r\n". It is called from start, from connectBt and from
     * each poll that finds a profile disconnected.
     */
    private void sendBtName() {
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }

        String btName = BluetoothAdapter.getDefaultAdapter().getName() + "\r\n";
        byte[] serverBtNameAry = btName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(serverBtNameAry.length);
        ((Buffer) data).clear();
        data.put(serverBtNameAry);
        ((Buffer) data).flip();
        MessageChannel btMessageChannel = this.channelRef.get();
        if(btMessageChannel != null) {
            btMessageChannel.sendMessage(5, 2, data);
            GarminUsbLinkServerApp.logInfo(TAG, "sent the bt name. +++ ");
        }

    }

    /**
     * Quits the thread, removes every pending check task and nulls both fields, so the next
     * checkProfileStatus that needs polling creates a new thread and handler.
     */
    private void stopCheckProfileThread() {
        try {
            if(this.profileThread != null) {
                this.profileThread.quit();
                this.profileThread = null;
            }

            if(this.profileHandler != null) {
                // Passing null removes every pending check task and message, so a poll queued just
                // before teardown does not run on the dropped handler.
                this.profileHandler.removeCallbacksAndMessages(null);
                this.profileHandler = null;
            }
        } catch (Exception e) {
            GarminUsbLinkServerApp.logInfo(TAG, "stopCheckProfileThread: exception = " + e.toString());
        }

    }

    /**
     * The same class serves two registrations: updateReceiver (adapter state and ACL events, from
     * start) and pairingReceiver (pairing request and bond state, from connectBt). Every device
     * event is ignored unless its address matches remoteDevice.
     */
    public class BtStateReceiver extends BroadcastReceiver {
        public BtStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }

            String action = intent.getAction();
            if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device == null || BluetoothLinkService.this.remoteDevice == null) {
                        return;
                    }

                    GarminUsbLinkServerApp.logInfo(TAG, "onReceive(): device.getAddress() = " + device.getAddress() + ", mRemoteDevice = " + BluetoothLinkService.this.remoteDevice.getAddress());
                    if(device.getAddress().equals(BluetoothLinkService.this.remoteDevice.getAddress())) {
                        // The pairing key extra is turned into its decimal text (for example
                        // 123456 becomes the bytes "123456"), set as the PIN and then confirmed,
                        // but only for remoteDevice.
                        int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 1234);
                        device.setPin(("" + pairingKey).getBytes(StandardCharsets.UTF_8));
                        device.setPairingConfirmation(true);
                    } else {
                        GarminUsbLinkServerApp.logInfo(TAG, "wrong address!!");
                    }
                } catch (Exception e) {
                    GarminUsbLinkServerApp.logInfo(TAG, "Error occurs when trying to auto pair: " + e.toString());
                }
            } else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device == null || BluetoothLinkService.this.remoteDevice == null) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "UPDATE Name " + device.getName() + " Value " + device.getAddress() + " Bond state " + device.getBondState());
                // Only BOND_BONDED on remoteDevice leads to any action; BOND_NONE and BOND_BONDING
                // only log.
                switch(device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        GarminUsbLinkServerApp.logInfo(TAG, "BluetoothDevice.BOND_NONE");
                        return;
                    case BluetoothDevice.BOND_BONDING:
                        GarminUsbLinkServerApp.logInfo(TAG, "BluetoothDevice.BOND_BONDING");
                        return;
                    case BluetoothDevice.BOND_BONDED:
                        GarminUsbLinkServerApp.logInfo(TAG, "BluetoothDevice.BOND_BONDED");
                        if(device.getAddress().equals(BluetoothLinkService.this.remoteDevice.getAddress())) {
                            GarminUsbLinkServerApp.logInfo(TAG, "BluetoothDevice.BOND_BONDED: try connectBt().");
                            // Re-enters connectBt with skipPairing true; the device is now
                            // bonded, so profile checks start and pairingReceiver is unregistered.
                            BluetoothLinkService.this.connectBt(device.getAddress(), true);
                        }
                    // Reached by fall-through from BOND_BONDED and by other bond values; it does
                    // nothing.
                    default:
                }
            } else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device == null || BluetoothLinkService.this.remoteDevice == null) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_ACL_CONNECTED: " + device.getName());
                if(!device.getAddress().equals(BluetoothLinkService.this.remoteDevice.getAddress())) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "BT device connected");
            } else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device == null || BluetoothLinkService.this.remoteDevice == null) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_ACL_DISCONNECTED: " + device.getName());
                if(!device.getAddress().equals(BluetoothLinkService.this.remoteDevice.getAddress())) {
                    return;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "USBLink BT device disconnected");
                // Only the listener is told; hfState and a2dpState keep their last values until
                // the next poll updates them.
                BluetoothLinkService.this.onRemoteDeviceDisconnected();
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE matches none of the cases, so an intent without the extra is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        GarminUsbLinkServerApp.logInfo(TAG, "Bluetooth off");
                        BluetoothLinkService.this.onRemoteDeviceDisconnected();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        GarminUsbLinkServerApp.logInfo(TAG, "Bluetooth on");
                        // Reconnects to the last remote device when the adapter turns back on,
                        // unless both profiles are already marked connected. skipPairing true
                        // keeps an unbonded device from being re-paired from here.
                        if(!BluetoothLinkService.this.isBtServiceConnected() && BluetoothLinkService.this.remoteDevice != null && BluetoothLinkService.this.remoteDevice.getAddress() != null && !BluetoothLinkService.this.remoteDevice.getAddress().isEmpty()) {
                            BluetoothLinkService.this.connectBt(BluetoothLinkService.this.remoteDevice.getAddress(), true);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GarminUsbLinkServerApp.logInfo(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        GarminUsbLinkServerApp.logInfo(TAG, "Turning Bluetooth on...");
                }
            }

        }
    }

    /**
     * Only what 3 (HF) and 4 (A2DP) are handled; the service id is not checked, and other values
     * are logged and ignored.
     */
    @Override
    public void dispatchMessage(int service, int what, ByteBuffer data) {
        GarminUsbLinkServerApp.logInfo(TAG, "onMessageReceived(): service = " + service + ", what = " + what);
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }

        switch(what) {
            case 3: {
                GarminUsbLinkServerApp.logInfo(TAG, "position=" + data.position() + ", remaining=" + data.remaining() + ", hasArray=" + data.hasArray() + ", arrayOffset=" + data.arrayOffset());
                // The whole backing array is decoded, not just position to limit. Trimming removes
                // leading and trailing whitespace, including a trailing CR LF, and the cut keeps
                // the text before any inner CR LF. Example: "Car\r\nxyz" becomes "Car".
                String clientHF = new String(data.array(), StandardCharsets.UTF_8).trim();
                if(clientHF.contains("\r\n")) {
                    clientHF = clientHF.substring(0, clientHF.indexOf("\r\n"));
                }

                // The hold is released when the value is "none" or equals this adapter's name.
                // Example: with the local name "Car", the value "Car" sets holdOnHfConnect to
                // false, so the next HF poll may issue a connect; any other name keeps it true.
                if(clientHF.equals("none") || clientHF.equals(BluetoothAdapter.getDefaultAdapter().getName())) {
                    this.holdOnHfConnect = false;
                } else {
                    this.holdOnHfConnect = true;
                }

                GarminUsbLinkServerApp.logInfo(TAG,"USBLINK_BT_CLIENT_HF_CONNECTED_ADDRESS: clientHF = " + clientHF + ", getDefaultAdapter().getName() = " + BluetoothAdapter.getDefaultAdapter().getName() + ", mHoldOnHFConnectCommand = " + this.holdOnHfConnect);
                break;
            }
            case 4: {
                GarminUsbLinkServerApp.logInfo(TAG, "position=" + data.position() + ", remaining=" + data.remaining() + ", hasArray=" + data.hasArray() + ", arrayOffset=" + data.arrayOffset());
                String clientA2DP = new String(data.array(), StandardCharsets.UTF_8).trim();
                if(clientA2DP.contains("\r\n")) {
                    clientA2DP = clientA2DP.substring(0, clientA2DP.indexOf("\r\n"));
                }

                // The same rule as for HF, applied to holdOnA2dpConnect.
                if(clientA2DP.equals("none") || clientA2DP.equals(BluetoothAdapter.getDefaultAdapter().getName())) {
                    this.holdOnA2dpConnect = false;
                } else {
                    this.holdOnA2dpConnect = true;
                }

                GarminUsbLinkServerApp.logInfo(TAG, "USBLINK_BT_CLIENT_A2DP_CONNECTED_ADDRESS: clientA2DP = " + clientA2DP + ", getDefaultAdapter().getName() = " + BluetoothAdapter.getDefaultAdapter().getName() + ", mHoldOnA2DPConnectCommand = " + this.holdOnA2dpConnect);
            }
        }

    }

    /**
     * Registers updateReceiver at most once, as the null check avoids a second registration on
     * repeated start calls, and then always sends the adapter name.
     */
    @Override
    public void start() {
        GarminUsbLinkServerApp.logInfo(TAG, "start()");
        super.start();
        Context context = AppContextProvider.getContext();
        if(context != null && this.updateReceiver == null) {
            this.updateReceiver = new BtStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(this.updateReceiver, filter);
        } else {
            GarminUsbLinkServerApp.logInfo(TAG, "got mUpdateReceiver. skip new.");
        }

        this.sendBtName();
    }

    /**
     * Requires both BLUETOOTH_CONNECT and BLUETOOTH_SCAN. An invalid address makes getRemoteDevice
     * throw IllegalArgumentException, and the method returns with remoteDevice unchanged.
     */
    public void connectBt(String address, boolean skipPairing) {
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
            return;
        }

        try {
            this.remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            GarminUsbLinkServerApp.logInfo(TAG, "connectBt(): " + address + " is not a valid Bluetooth address");
            return;
        }

        if(this.remoteDevice == null) {
            GarminUsbLinkServerApp.logInfo(TAG, "connectBt(): null mRemoteDevice.");
        } else {
            GarminUsbLinkServerApp.logInfo(TAG, "mRemoteDevice: " + this.remoteDevice.getAddress() + ", " + this.remoteDevice.getName() + ", isAfterPairingRequest = " + skipPairing);
            Context context = AppContextProvider.getContext();
            if(context == null) {
                GarminUsbLinkServerApp.logInfo(TAG, "connectBt(): null context. return.");
                return;
            }

            // Each call starts a fresh 31 s window, zero disconnect counts and one new restart
            // allowance; this happens before the bonded check, so unpaired calls reset them too.
            this.checkStartTime = 0L;
            this.hfConnectCount = 0;
            this.a2dpConnectCount = 0;
            this.restartBtSent = false;
            // For a bonded device, the first call only requests the proxies, and polling begins in
            // onServiceConnected. Later calls find the flags set and run the checks at once.
            if (BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(this.remoteDevice)) {
                GarminUsbLinkServerApp.logInfo(TAG, "paired mRemoteDevice.");
                this.sendBtName();
                if(this.headsetProxyRequested) {
                    GarminUsbLinkServerApp.logInfo(TAG, "got mConnectedHeadsetProfile, skip getProfileProxy.");
                    this.checkProfileStatus(BluetoothProfile.HEADSET);
                } else {
                    this.headsetProxyRequested = BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, this.profileListener, BluetoothProfile.HEADSET);
                    GarminUsbLinkServerApp.logInfo(TAG, "mConnectedHeadsetProfile = " + this.headsetProxyRequested);
                }

                if(this.a2dpProxyRequested) {
                    GarminUsbLinkServerApp.logInfo(TAG, "got mConnectedA2DPProfile, skip getProfileProxy.");
                    this.checkProfileStatus(BluetoothProfile.A2DP);
                } else {
                    this.a2dpProxyRequested = BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, this.profileListener, BluetoothProfile.A2DP);
                    GarminUsbLinkServerApp.logInfo(TAG, "mConnectedA2DPProfile = " + this.a2dpProxyRequested);
                }

                // Only callers that pass skipPairing true (the bond and adapter-on broadcasts)
                // reach the unregister below; a plain connect leaves any pairingReceiver
                // registered.
                if(!skipPairing) {
                    return;
                }

                try {
                    if(this.pairingReceiver != null) {
                        context.unregisterReceiver(this.pairingReceiver);
                        this.pairingReceiver = null;
                    }
                } catch (IllegalArgumentException e) {
                    GarminUsbLinkServerApp.logInfo(TAG, "IllegalArgumentException: " + e.toString());
                } catch (Exception e) {
                    GarminUsbLinkServerApp.logInfo(TAG, "unregisterReceiver error: " + e.toString());
                }

            } else {
                GarminUsbLinkServerApp.logInfo(TAG, "mRemoteDevice is not paired.");
                // An unbonded device with skipPairing true is left alone, so the broadcast-driven
                // reconnects never start pairing themselves.
                if(skipPairing) {
                    return;
                }

                // The receiver is registered before createBond so that the pairing request and the
                // BOND_BONDED broadcast are caught; BOND_BONDED then calls connectBt again with
                // skipPairing true.
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                this.pairingReceiver = new BtStateReceiver();
                context.registerReceiver(this.pairingReceiver, filter);

                try {
                    // Runs discovery for one second and blocks the calling thread during the
                    // sleep, then cancels it before bonding.
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    Thread.sleep(1000L);
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    GarminUsbLinkServerApp.logInfo(TAG, "Start Pairing... with: " + this.remoteDevice.getName());
                    this.remoteDevice.createBond();
                    this.sendBtName();
                } catch (Exception e) {
                    GarminUsbLinkServerApp.logInfo(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true when the adapter is already in the requested state. Otherwise it returns the
     * result of enable() or disable(). Example: enable false with the adapter already off gives
     * true.
     */
    public boolean enableBluetooth(boolean enable) {
        GarminUsbLinkServerApp.logInfo(TAG, "enableBluetooth(): enable " + enable);
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(enable && !adapter.isEnabled()) {
            return adapter.enable();
        } else {
            return !enable && adapter.isEnabled()?adapter.disable():true;
        }
    }

    /**
     * Both profile states must be STATE_CONNECTED; one connected profile alone counts as not
     * connected.
     */
    public boolean isBtServiceConnected() {
        return this.hfState == BluetoothProfile.STATE_CONNECTED && this.a2dpState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * True only when a configured address is set (differs from unsetAddress), parses as a
     * Bluetooth address, the adapter is on and that device is bonded; remoteDevice is neither read
     * nor changed.
     */
    public boolean isBtReadyToConnect() {
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }

        if(!BtConfigHolder.AddressConfig.address.equals(BtConfigHolder.AddressConfig.unsetAddress)) {
            BluetoothDevice device;
            try {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BtConfigHolder.AddressConfig.address);
            } catch (IllegalArgumentException e) {
                GarminUsbLinkServerApp.logInfo(TAG, "connectBt(): " + BtConfigHolder.AddressConfig.address + " is not a valid Bluetooth address");
                return false;
            }

            return BluetoothAdapter.getDefaultAdapter().isEnabled()?BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(device):false;
        } else {
            return false;
        }
    }

    /**
     * Asks the system to pair with the remote device of the last connect.
     */
    public boolean requestPairDevice() {
        // Returns false if connectBt never set a device or the permission check fails.
        if(!AppUtils.checkPermissions(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT) || this.remoteDevice == null) {
            return false;
        }

        return this.remoteDevice.createBond();
    }

    /**
     * The listener is weakly held; if it has been collected, the event is dropped.
     */
    public void onRemoteDeviceDisconnected() {
        GarminUsbLinkServerApp.logInfo(TAG, "onRemoteDeviceDisconnected()");
        if(this.listenerRef.get() != null) {
            this.listenerRef.get().onConnectionLost();
        }

    }

    /**
     * Stops the base service, unregisters both receivers, stops polling and closes any requested
     * proxies. All of this shares one try, so an exception in an earlier step skips the later
     * ones.
     */
    public void quit() {
        GarminUsbLinkServerApp.logInfo(TAG, "quit");
        super.stop();

        try {
            Context context = AppContextProvider.getContext();
            if(context != null && this.updateReceiver != null) {
                context.unregisterReceiver(this.updateReceiver);
                this.updateReceiver = null;
            }

            if(context != null && this.pairingReceiver != null) {
                context.unregisterReceiver(this.pairingReceiver);
                this.pairingReceiver = null;
            }

            this.disableMicrophoneConfig();
            this.stopCheckProfileThread();
            // A proxy is closed only when it was requested; both flags are cleared afterwards so a
            // later connectBt requests fresh proxies.
            if(this.headsetProxyRequested) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
                this.headsetProfile = null;
            }

            if(this.a2dpProxyRequested) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
                this.a2dpProfile = null;
            }

            this.a2dpProxyRequested = false;
            this.headsetProxyRequested = false;
        } catch (IllegalArgumentException e) {
            GarminUsbLinkServerApp.logInfo(TAG, "IllegalArgumentException: " + e.toString());
        } catch (Exception e) {
            GarminUsbLinkServerApp.logInfo(TAG, "unregisterReceiver error: " + e.toString());
        }

    }

    /**
     * Only writes a log line; no configuration is sent.
     */
    public void disableMicrophone() {
        GarminUsbLinkServerApp.logInfo(TAG, "GarminUsbLinkProtocol.BtConfig.BT_MICROPHONE_ENABLE false");
    }

    /**
     * Only writes a log line, the same as disableMicrophone.
     */
    public void disableMicrophoneConfig() {
        GarminUsbLinkServerApp.logInfo(TAG, "GarminUsbLinkProtocol.BtConfig.BT_MICROPHONE_ENABLE false");
    }
}
