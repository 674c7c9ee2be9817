/*
 * Drives BleService through EventBus on Robolectric. Each test posts BluetoothEvents carrying a
 * DeviceStandIn's device and address, lets the main looper run, then checks the shared Data
 * singleton and the actions the service posts back. setUp resets Host, registers this class to
 * record those actions, starts the service and keeps the started instance so a test can stop it.
 */
package com.branolin.ble.service;

import android.app.Application;
import android.content.Intent;

import com.branolin.ble.Data;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.model.Device;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.branolin.ble.event.BluetoothEvent.ACTION.DEVICE_ON_CONNECTED;
import static com.branolin.ble.event.BluetoothEvent.ACTION.DEVICE_ON_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Actions received by onEvent, in arrival order; tests read the last entry or count one
     * action.
     */
    private final List<BluetoothEvent.ACTION> mEvents = new ArrayList<>();
    private BleService mService;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        EventBus.getDefault().register(this);
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, BleService.class));
        // Takes the instance from Host rather than constructing one, so tests act on the service
        // the application started.
        mService = (BleService) Host.startServices().get(0);
    }

    @Subscribe
    public void onEvent(BluetoothEvent event) {
        mEvents.add(event.getACTION());
    }

    private static void post(BluetoothEvent.ACTION action, DeviceStandIn device) {
        BluetoothEvent event = new BluetoothEvent(action);
        event.setBluetoothDevice(device.getDevice());
        event.setAddress(device.getMac());
        EventBus.getDefault().post(event);
        // Idling the main looper lets the service handle the event, and run whatever it schedules
        // on the main thread, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectionsAreTypedByNameAndFillTheirSlots() {
        // Seven names with MACs ending 00 to 06; HRM-1 is expected to add no Device and no
        // DEVICE_ON_CONNECTED, so six entries and six events are checked.
        String[] names = {"2XPOWER-R", "X-POWER", "SPD-CAD", "XPOWER-DFU", "ZEE-1", "XPM2", "HRM-1"};
        for (int i = 0; i < names.length; i++) {
            post(BluetoothEvent.ACTION.DEVICE_CONNECT, DeviceStandIn.powerMeter(names[i], "C0:00:00:00:01:0" + i));
        }
        List<String> recorded = new ArrayList<>();
        for (Device device : Data.getInstance().getDevices()) {
            recorded.add(device.getDeviceName() + " " + device.getType() + " " + device.getProductName());
        }
        // Each entry is name, type and product name; for example, X-POWER becomes type
        // XPOWER_GREEN with product XPOWER | POWER METER.
        assertEquals(Arrays.asList("2XPOWER-R DUAL_XPOWER_R 2XPOWER-R | POWER METER", "X-POWER XPOWER_GREEN XPOWER | POWER METER",
                "SPD-CAD SPD SPD | SENSOR", "XPOWER-DFU DFU DFU | POWER METER", "ZEE-1 ZEE ZEE | ROLLER", "XPM2 XPOWER XPM2 | POWER METER"), recorded);
        assertEquals(6, Collections.frequency(mEvents, DEVICE_ON_CONNECTED));
        // Several power-meter names connect, and the power slot ends on XPM2, the last one posted;
        // SPD-CAD fills the speed slot and leaves the cadence slot null.
        assertEquals("SPD-CAD", Data.getInstance().getSpdName());
        assertEquals("ZEE-1", Data.getInstance().getTrainerName());
        assertEquals("XPM2", Data.getInstance().getPowerName());
        assertNull(Data.getInstance().getCadName());
    }

    @Test
    public void disconnectMarksTheDeviceAndClearsItsSlotAndReconnectByAddressRestoresBoth() {
        DeviceStandIn meter = DeviceStandIn.spdCad("CAD-1", "C0:00:00:00:00:05").advertise();
        post(BluetoothEvent.ACTION.DEVICE_CONNECT, meter);
        Device device = Data.getInstance().getDevices().get(0);

        // Disconnect must clear the device flag, the connection itself, the cadence slot and its
        // device, and must end with DEVICE_ON_DISCONNECTED.
        post(BluetoothEvent.ACTION.DEVICE_DISCONNECT, meter);
        assertFalse(device.isConnect());
        assertFalse(meter.isConnected());
        assertFalse(Data.getInstance().isCadConnected());
        assertNull(Data.getInstance().getCadDevice());
        assertEquals(DEVICE_ON_DISCONNECTED, mEvents.get(mEvents.size() - 1));

        post(BluetoothEvent.ACTION.DEVICE_RECONNECT, meter);
        // Reconnecting by address reuses the existing Device object rather than adding a second
        // entry.
        assertEquals(1, Data.getInstance().getDevices().size());
        assertTrue(device.isConnect());
        assertTrue(meter.isConnected());
        assertEquals("CAD-1", Data.getInstance().getCadName());
        assertEquals(DEVICE_ON_CONNECTED, mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void aDropClearsTheSlotOnlyWhenTheSlotHoldsThatDevice() {
        DeviceStandIn first = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise();
        post(BluetoothEvent.ACTION.DEVICE_CONNECT, first);
        post(BluetoothEvent.ACTION.DEVICE_CONNECT, DeviceStandIn.powerMeter("XPOWER-R", "C0:00:00:00:00:02").advertise());

        // The drop starts on the device side rather than through an event, so the looper is idled
        // by hand; the power slot holds XPOWER-R, so only the XPOWER-L entry is marked
        // disconnected.
        first.disconnect();
        ShadowLooper.idleMainLooper();
        assertFalse(Data.getInstance().getDevices().get(0).isConnect());
        assertTrue(Data.getInstance().isPowerConnected());
        assertEquals("XPOWER-R", Data.getInstance().getPowerName());
    }

    @Test
    public void aStoppedServiceConnectsNothing() {
        // onDestroy is called directly; afterwards a connect event must neither open a connection
        // nor record a device.
        mService.onDestroy();
        DeviceStandIn meter = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise();
        post(BluetoothEvent.ACTION.DEVICE_CONNECT, meter);
        assertFalse(meter.isConnected());
        assertTrue(Data.getInstance().getDevices().isEmpty());
    }

    @Test
    public void rssiPollFillsTheSignal() throws Exception {
        DeviceStandIn meter = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01");
        meter.setRssi(-42);
        post(BluetoothEvent.ACTION.DEVICE_CONNECT, meter);
        Device device = Data.getInstance().getDevices().get(0);
        // The signal comes from polling after the connection, so Host.idleUntil runs the looper
        // until it appears instead of relying on a single idle.
        Host.idleUntil(() -> device.getSignal() == -42);
        assertEquals(-42, device.getSignal());
    }
}
