/*
 * Tests that drive the core's Bluetooth link through a HeadUnit that speaks the link protocol.
 * setUp binds the core, grants Bluetooth permissions, names the adapter and resolves headUnitBt
 * from ADDRESS; attach() starts a session and waits for the adapter name on BLUETOOTH message 2.
 * After VIDEO_READY carries ADDRESS, a bonded head unit gets the profiles whose holds allow this
 * phone, while an unbonded one is bonded and then given the key from the pairing request as its
 * PIN. Profile proxies are shadow instances handed to the adapter, so the test reads the same
 * objects the service connects.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.garmin.android.apps.garminusblinkserver.LinkTestHost;

import headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** Job 7: the phone's Bluetooth joins the head unit whose address VIDEO_READY carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LinkTestHost.HostUsbManager.class, BluetoothLinkTest.ConnectingA2dp.class})
public class BluetoothLinkTest {
    // Adapter name: attach() expects it echoed with CRLF, and a hold that names it counts as
    // released.
    private static final String PHONE = "Driver phone";
    // The head unit's Bluetooth address: it goes out in VIDEO_READY and is resolved to headUnitBt.
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** A2DP connect as the system does it; Robolectric's A2DP only reports states. */
    @Implements(BluetoothA2dp.class)
    public static class ConnectingA2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            // Marks the device connected at once and reports success, so getConnectionState shows
            // the result with no broadcast or delay.
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }
    }

    private HeadUnit headUnit;
    private GarminUsbLinkCoreService core;
    private BluetoothAdapter adapter;
    private BluetoothDevice headUnitBt;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        headUnit = new HeadUnit();
        LinkTestHost.acceptLegalTerms();
        core = LinkTestHost.bindCoreService();
        // Granted at runtime before any session, since the service's adapter and profile calls on
        // Android 12 and later need BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName(PHONE);
        headUnitBt = adapter.getRemoteDevice(ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        // Unplugging ends the stream the phone reads, so every test leaves its session closed.
        LinkTestHost.unplugHeadUnit(headUnit);
    }

    /** Starts the session and waits for the adapter name the Bluetooth service sends on start. */
    private void attach() throws Exception {
        LinkTestHost.attachHeadUnit(headUnit, true);
        // Waits up to 2000 ms for BLUETOOTH message 2; null means the Bluetooth service sent no
        // name in that time.
        HeadUnit.Received name = headUnit.await(HeadUnit.BLUETOOTH, 2, 2000);
        assertNotNull("adapter name", name);
        // The name comes back as UTF-8 with a trailing CRLF, the same framing sendBluetoothHold
        // uses for its names.
        assertEquals(PHONE + "\r\n", StandardCharsets.UTF_8.decode(name.payload).toString());
    }

    @Test
    public void bondedHeadUnitGetsTheProfilesItsHoldsRelease() throws Exception {
        // otherCar is bonded before headUnitBt (LinkedHashSet keeps insertion order) and already
        // connected on hands-free, so the test can check the phone drops it.
        BluetoothDevice otherCar = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(otherCar, headUnitBt)));
        BluetoothHeadset handsFree = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(handsFree).addConnectedDevice(otherCar);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The adapter shadow hands these proxies to the service's getProfileProxy calls, so the
        // states read below come from the objects the service used.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, handsFree);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        attach();

        // Hands-free (3) is held by this phone's own name and A2DP (4) by another phone; after
        // VIDEO_READY only hands-free may connect to headUnitBt.
        headUnit.sendBluetoothHold(3, PHONE);
        headUnit.sendBluetoothHold(4, "Passenger phone");
        headUnit.sendVideoReady(800, 480, 160, 1, ADDRESS);
        assertTrue("HF released by the phone's own name",
                idleUntil(() -> handsFree.getConnectionState(headUnitBt) == BluetoothProfile.STATE_CONNECTED));
        assertEquals("A2DP held for another phone",
                BluetoothProfile.STATE_DISCONNECTED, a2dp.getConnectionState(headUnitBt));

        // A2DP is released by "none", but the service only sees it on a later check, so each poll
        // moves the main looper on by one second.
        headUnit.sendBluetoothHold(4, "none");
        assertTrue("A2DP released by none on the next check", idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return a2dp.getConnectionState(headUnitBt) == BluetoothProfile.STATE_CONNECTED;
        }));
        assertEquals("the other car's hands-free dropped", BluetoothProfile.STATE_DISCONNECTED,
                handsFree.getConnectionState(otherCar));
        // bluetoothTransport is a private field read by reflection, so renaming it fails this test
        // only at run time.
        Field transport = GarminUsbLinkCoreService.class.getDeclaredField("bluetoothTransport");
        transport.setAccessible(true);
        BluetoothLinkService link = (BluetoothLinkService) transport.get(core);
        // Polls the same way, one looper second per try, until the link reports its service
        // connected.
        assertTrue("link ready", idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return link.isBtServiceConnected();
        }));
    }

    @Test
    public void unbondedHeadUnitIsPairedWithThePinItAsksFor() throws Exception {
        // An empty bonded set makes headUnitBt unbonded; setCreatedBond(true) lets the shadow's
        // createBond succeed, after which the test expects BOND_BONDED.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        shadowOf(headUnitBt).setCreatedBond(true);
        attach();

        headUnit.sendVideoReady(800, 480, 160, 1, ADDRESS);
        assertTrue("createBond", idleUntil(() -> headUnitBt.getBondState() == BluetoothDevice.BOND_BONDED));
        // The pairing key travels as the int 4321; the phone is expected to set it as a PIN made
        // of the UTF-8 digits "4321".
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headUnitBt)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 4321));
        // Runs the broadcast delivery on the main looper before the PIN is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("4321".getBytes(StandardCharsets.UTF_8), shadowOf(headUnitBt).getPin());
    }
}
