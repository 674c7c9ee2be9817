/*
 * Keeps BLE sensor connections in step with the shared Data singleton, driven by BluetoothEvent
 * messages on the EventBus. After onCreate registers the service, onBluetoothEvent starts connects
 * and disconnects through BleManager. Each connect gets its own ConnectCallBack, which turns the
 * result into Data changes and follow-up events. Connected devices are sorted by name into types,
 * then appended to or updated in the Data device list, and setSlot places each in the slot for its
 * kind; a disconnect clears that slot again. A Timer started in onCreate and cancelled in
 * onDestroy refreshes the signal strength of every listed device every five seconds.
 */
package com.branolin.ble.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.badoo.mobile.util.WeakHandler;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.branolin.ble.Data;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.model.Device;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BleService extends Service {
    private static final String TAG = "BleService";
    private NotificationManager mNotificationManager;
    private SharedPreferences mPreferences;
    private WeakHandler mHandler = new WeakHandler();

    public BleService() {
    }

    public static final String baseBluetoothUuidPostfix = "0000-1000-8000-00805F9B34FB";
    /**
     * Short codes are expanded against the fixed Bluetooth base, so "1816" becomes
     * 00001816-0000-1000-8000-00805F9B34FB through uuidFromShortCode16.
     */
    private static final UUID SPD_SERVICE_UUID = uuidFromShortCode16("1816");
    private static final UUID SPD_NOTIFY_SERVICE_UUID = uuidFromShortCode16("2A5B");
    private static final UUID HR_SERVICE_UUID = uuidFromShortCode16("180D");
    private static final UUID HR_NOTIFY_SERVICE_UUID = uuidFromShortCode16("2A37");
    private static final UUID POWER_SERVICE_UUID = uuidFromShortCode16("1818");
    private static final UUID POWER_SERVICE_NOTIFY_UUID = uuidFromShortCode16("2A63");

    private static final UUID POWER_PRIVATE_SERVICE_UUID = UUID.fromString("A8541000-072B-8FB3-274B-3C570000F274");
    private static final UUID POWER_PRIVATE_WRITE_UUID = UUID.fromString("A8542000-072B-8FB3-274B-3C570000F274");

    private static final UUID POWER_SETTINGS_PRIVATE_SERVICE_UUID = UUID.fromString("A8541001-072B-8FB3-274B-3C570000F274");
    private static final UUID POWER_SETTINGS_PRIVATE_WRITE_UUID = UUID.fromString("A8542102-072B-8FB3-274B-3C570000F274");

    public static final UUID TRAINER_PRIVATE_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TRAINER_PRIVATE_WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TRAINER_PRIVATE_NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private BluetoothDevice mTrainerDevice, mHrDevice, mSpdDevice, mCadDevice, mPowerDevice;


    /**
     * Takes an eight-hex-digit code and appends the base suffix, so "00001816" gives the same UUID
     * as uuidFromShortCode16("1816"). UUID.fromString throws IllegalArgumentException if the
     * joined string does not parse.
     */
    public static UUID uuidFromShortCode32(String shortUUID) {
        return UUID.fromString(shortUUID + "-" + baseBluetoothUuidPostfix);
    }

    public static UUID uuidFromShortCode16(String shortUUID) {
        return UUID.fromString("0000" + shortUUID + "-" + baseBluetoothUuidPostfix);
    }

    private String mMacAddress;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void clearDevice() {
    }

    private Timer mTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Registering lets onBluetoothEvent receive posts, and it must be undone in onDestroy
        // because EventBus holds the subscriber until unregister is called.
        EventBus.getDefault().register(this);
        mTimer = new Timer();
        // The first RSSI sweep runs at once and then every 5000 ms, on the Timer's own background
        // thread rather than the main thread.
        mTimer.schedule(mTimerTask, 0, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further sweeps, and this instance's TimerTask is scheduled only this
        // once.
        mTimer.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * With no thread mode given, the handler runs on the thread that posted the event, so the
     * BleManager calls start from that thread.
     */
    @Subscribe
    public void onBluetoothEvent(BluetoothEvent event) {
        Log.e(TAG, "onBluetoothEvent: " + event.getACTION());
        // DEVICE_CONNECT wraps the given BluetoothDevice and connects with reConnect false, so a
        // success appends a new Data entry. DEVICE_RECONNECT connects by MAC string with reConnect
        // true, so a success updates entries already listed. Any other action falls through the
        // switch and is ignored.
        switch (event.getACTION()) {
            case DEVICE_CONNECT:
                BleManager.getInstance().connect(new BleDevice(event.getBluetoothDevice()), new ConnectCallBack(false));
                break;
            case DEVICE_DISCONNECT:
                // The Data cleanup for this link is left to the onDisConnected callback of the
                // ConnectCallBack that opened it.
                BleManager.getInstance().disconnect(new BleDevice(event.getBluetoothDevice()));
                break;
            case DEVICE_RECONNECT:
                BleManager.getInstance().connect(event.getAddress(), new ConnectCallBack(true));
                break;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * One instance is made per connect attempt, and reConnect decides whether a success appends a
     * new Device or refreshes entries already in Data.
     */
    class ConnectCallBack extends BleGattCallback {

        private boolean reConnect;

        public ConnectCallBack(boolean reconnect) {
            this.reConnect = reconnect;
        }

        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            Log.e(TAG, "onConnectFail: ");
            // The failure is reported with the library's description text attached through
            // setString, and Data is left unchanged.
            BluetoothEvent event = new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_CONNECT_FAILURE);
            event.setString(exception.getDescription());
            EventBus.getDefault().post(event);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Only devices whose names contain one of these substrings are recorded and announced.
            // Other successful connections, and devices that report no name, are left out of Data.
            if (bleDevice.getName() == null) {
                return;
            }
            if (bleDevice.getName().contains("POWER") || bleDevice.getName().contains("XPIDER") || bleDevice.getName().contains("PIDER") || bleDevice.getName().contains("XPM")
                    || bleDevice.getName().contains("SPD") || bleDevice.getName().contains("CAD") || bleDevice.getName().contains("Xtrainer") || bleDevice.getName().contains("ZEE")|| bleDevice.getName().contains("AUTO")) {
                Device device = new Device();
                device.setBleDevice(bleDevice);
                device.setDeviceName(bleDevice.getName());
                device.setConnect(true);
                device.setDeviceAddress(bleDevice.getMac());
                // These checks run in order and none stops the ones after it, so the last test
                // that matches sets the type and product name. "2XPOWER-R" matches XPOWER-R, then
                // 2XPOWER, then 2XPOWER-R, and ends as DUAL_XPOWER_R; "XPOWER-DFU" ends as DFU.
                if (bleDevice.getName().contains("XPOWER-L")) {
                    device.setType(Device.TYPE.XPOWER);
                    device.setProductName("XPOWER-L | POWER METER");
                }
                if (bleDevice.getName().contains("XPOWER-R")) {
                    device.setType(Device.TYPE.XPOWER_R);
                    device.setProductName("XPOWER-R | POWER METER");
                }
                if (bleDevice.getName().contains("2XPOWER")) {
                    device.setType(Device.TYPE.DUAL_XPOWER_L);
                    device.setProductName("2XPOWER | POWER METER");
                }
                if (bleDevice.getName().contains("2XPOWER-R")) {
                    device.setType(Device.TYPE.DUAL_XPOWER_R);
                    device.setProductName("2XPOWER-R | POWER METER");
                }
                if (bleDevice.getName().contains("XPOWER-S")) {
                    device.setType(Device.TYPE.XPOWER_S);
                    device.setProductName("XPOWER-S | POWER METER");
                }
                // This test needs an exact match, unlike the contains checks around it.
                if (bleDevice.getName().equals("X-POWER")) {
                    device.setType(Device.TYPE.XPOWER_GREEN);
                    device.setProductName("XPOWER | POWER METER");
                }
                if (bleDevice.getName().contains("AUTO")){
                    device.setType(Device.TYPE.XPOWER);
                    device.setProductName("XPOWER | POWER METER");
                }

                if (bleDevice.getName().contains("XPM")) {
                    device.setType(Device.TYPE.XPOWER);
                    device.setProductName("XPM2 | POWER METER");
                }
                if (bleDevice.getName().contains("CAD")) {
                    device.setType(Device.TYPE.CAD);
                    device.setProductName("CAD | SENSOR");
                }
                if (bleDevice.getName().contains("SPD")) {
                    device.setType(Device.TYPE.SPD);
                    device.setProductName("SPD | SENSOR");
                }
                if (bleDevice.getName().contains("T-")) {
                    device.setType(Device.TYPE.XPOWER);
                    device.setProductName("XPOWER | POWER METER");
                }
                if (bleDevice.getName().contains("DFU")) {
                    device.setType(Device.TYPE.DFU);
                    device.setProductName("DFU | POWER METER");
                }
                // ZEE is the type that setSlot files under the trainer slot.
                if(bleDevice.getName().contains("Xtrainer")||bleDevice.getName().contains("ZEE")){
                    device.setType(Device.TYPE.ZEE);
                    device.setProductName("ZEE | ROLLER");
                }
                // Entries are matched by MAC address, and one event is posted per matching entry.
                // If nothing matches, nothing is posted and device is dropped.
                if (reConnect) {
                    for (Device md : Data.getInstance().getDevices()) {
                        // The stored entry keeps the type and product name from its first connect,
                        // so setSlot files it under that kind.
                        if (md.getDeviceAddress().equals(bleDevice.getMac())){
                            md.setConnect(true);
                            md.setBleDevice(bleDevice);
                            setSlot(md, true);
                            EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_ON_CONNECTED));
                        }
                    }
                } else {

                    // The slot is set before listeners are told, so DEVICE_ON_CONNECTED handlers
                    // already see it filled.
                    Data.getInstance().getDevices().add(device);
                    setSlot(device, true);
                    EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_ON_CONNECTED));
                }

            }

        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            // Every entry with this MAC is marked disconnected, and setSlot clears a slot only if
            // it still holds this MAC, so another sensor of the same kind keeps its slot.
            for (Device md : Data.getInstance().getDevices()) {
                if (md.getDeviceAddress().equals(device.getMac())){
                    md.setConnect(false);
                    setSlot(md, false);
                }
            }
            // Putting the literal first keeps a null name from throwing. Only the exact name
            // XPOWER-DFU skips the DEVICE_ON_DISCONNECTED post.
            if (!"XPOWER-DFU".equals(device.getName()))
            EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_ON_DISCONNECTED));
        }
    }

    /**
     * Sets the Data slot of the device's kind (SPD: speed, CAD: cadence, power meters: power, ZEE
     * and trainers: trainer), or clears it when the device is not connected and the slot holds it.
     * A device that passed the name gate without a type (no product name either) has no slot.
     */
    private static void setSlot(Device device, boolean connected) {
        Data data = Data.getInstance();
        // In onConnectSuccess every branch that sets a product name also sets a type, so a
        // non-null name here means a type was chosen there.
        if (device.getProductName() == null) {
            return;
        }
        // On a disconnect all three values are null, so a cleared slot holds no name, MAC or
        // BleDevice.
        String name = connected ? device.getDeviceName() : null;
        String mac = connected ? device.getDeviceAddress() : null;
        BleDevice bleDevice = connected ? device.getBleDevice() : null;
        switch (device.getType()) {
            case SPD:
                // For example, if the speed slot holds AA and SPD device BB disconnects, the
                // equals test fails and AA stays. A connect always overwrites the slot.
                if (!connected && !device.getDeviceAddress().equals(data.getSpdMac())) break;
                data.setSpdName(name);
                data.setSpdMac(mac);
                data.setSpdConnected(connected);
                data.setSpdDevice(bleDevice);
                break;
            case CAD:
                if (!connected && !device.getDeviceAddress().equals(data.getCadMac())) break;
                data.setCadName(name);
                data.setCadMac(mac);
                data.setCadConnected(connected);
                data.setCadDevice(bleDevice);
                break;
            case ZEE:
            case TRAINER:
                if (!connected && !device.getDeviceAddress().equals(data.getTrainerMac())) break;
                data.setTrainerName(name);
                data.setTrainerMac(mac);
                data.setTrainerConnected(connected);
                data.setTrainerDevice(bleDevice);
                break;
            // DFU devices never take or clear a slot.
            case DFU:
                break;
            default:
                // Every other type, such as XPOWER, XPOWER_R, the dual types, XPOWER_S and
                // XPOWER_GREEN, shares the single power slot, so connecting a second power meter
                // replaces the first.
                if (!connected && !device.getDeviceAddress().equals(data.getPowerMac())) break;
                data.setPowerName(name);
                data.setPowerMac(mac);
                data.setPowerConnected(connected);
                data.setPowerDevice(bleDevice);
                break;
        }
    }

    /**
     * Reads RSSI for each listed device. A failed read is ignored, so the device keeps its last
     * signal value.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            for (Device device : Data.getInstance().getDevices()) {
                BleManager.getInstance().readRssi(device.getBleDevice(), new BleRssiCallback() {
                    @Override
                    public void onRssiFailure(BleException exception) {
                    }

                    @Override
                    public void onRssiSuccess(int rssi) {
                        device.setSignal(rssi);
                    }
                });


            }

        }
    };

}
