// Device stand-in: a plain BLE peripheral (power meter, SPD/CAD sensor, trainer, heart-rate sensor)
// played through Robolectric's Bluetooth shadows: its scan result goes to ShadowBluetoothLeScanner,
// ShadowBluetoothDevice's connection interceptor hands it every BluetoothGatt made for its address,
// and ShadowBluetoothGatt serves its services. Not a firmware: plain state and answers.
//   DeviceStandIn pm = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise();
//   DeviceStandIn.spdCad / trainer / heartRate(name, mac); stopAdvertising(); disconnect() (device side)
//   pm.adjust = 5; ... state is public fields, set before or while connected (battery: setBattery)
//   pm.notifyPower(watts, leftBalancePercent, crankRevs, crankTime); notifyOffset(left, right);
//   notifyCsc(wheelRevs, wheelTime, crankRevs, crankTime); notifyHeartRate(bpm); notify(uuid, bytes)
//   pm.isConnected(); pm.commands() (every write to the command pair); pm.trainerWrites(); pm.dfu()
//   pm.failingRead = DeviceStandIn.BATTERY_LEVEL (reads of it fail)
// Command pair COMMAND_SERVICE/COMMAND (write a command, then read its answer from the same
// characteristic; multi-byte arguments come high byte first, answers are little-endian):
//   0x3C version, 0x34 dac, 0x3A sdk (byte 3: 1 new), 0x75 spider type, 0x79 right side type,
//   0x3D adjust, 0x31 spd/cad type, 0x38 last calibration (1 ok, 0 failed), 0x39 / 0x3F factory info;
//   0x47 adjust, 0x40 id, 0x80 right side type, 0x4D protocol, 0x41..0x46 / 0x48 factory record;
//   0x08 / 0x05 calibrate (also notify [0x38, ok] on COMMAND); 0x01 enter DFU: the device drops
//   the link, stops advertising and a device named dfuName (MAC + 1) advertises:
//   by default the bootloader name the app scans for, "BRANOLIN-DFU" for SPD/CAD, "XPOWER-DFU" else.
// SETTINGS (service SETTINGS_SERVICE) carries offset notifications: bytes 0-1 left, 6-7 right.
package com.branolin.ble.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class DeviceStandIn {
    public static final UUID BATTERY_SERVICE = sig("180F"), BATTERY_LEVEL = sig("2A19");
    public static final UUID POWER_SERVICE = sig("1818"), POWER_MEASUREMENT = sig("2A63");
    public static final UUID CSC_SERVICE = sig("1816"), CSC_MEASUREMENT = sig("2A5B");
    public static final UUID HR_SERVICE = sig("180D"), HR_MEASUREMENT = sig("2A37");
    public static final UUID COMMAND_SERVICE = UUID.fromString("A8541000-072B-8FB3-274B-3C570000F274");
    public static final UUID COMMAND = UUID.fromString("A8542000-072B-8FB3-274B-3C570000F274");
    public static final UUID SETTINGS_SERVICE = UUID.fromString("A8541001-072B-8FB3-274B-3C570000F274");
    public static final UUID SETTINGS = UUID.fromString("A8542102-072B-8FB3-274B-3C570000F274");
    public static final UUID TRAINER_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TRAINER_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TRAINER_NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /** Nordic's secure DFU service and its control point / packet characteristics (bootloader). */
    public static final UUID DFU_SERVICE = sig("FE59");
    public static final UUID DFU_CONTROL = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    public static final UUID DFU_PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");
    private static final UUID CCCD = sig("2902");

    public enum Kind {POWER, SPD_CAD, TRAINER, HR, DFU}

    // The device's state: what the command answers report and the setting commands change.
    public int version = 12, dac = 100, spiderType, rightSideType, adjust = 100, sensorType, protocol;
    public boolean newSdk = true, calibrationOk = true;
    public int id = 12345, coefficient = 1000, lowTemp = 10, lowTempCoefficient = 1, highTemp = 40,
            highTempCoefficient = 2, middleTemp = 25, adc = 2048, zeroTemp = 20, factoryAdjust = 100,
            saveEnable = 1, backCoefficient = 1000;
    /** False: connection attempts fail (GATT status 133). */
    public boolean connectable = true;
    /** Name the device advertises after 0x01. */
    public String dfuName;
    /** Reads of this characteristic fail (GATT_FAILURE). */
    public UUID failingRead;

    private final Kind mKind;
    private final String mName;
    private final String mMac;
    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final List<Link> mLinks = new ArrayList<>();
    private final List<byte[]> mCommands = new ArrayList<>();
    private final List<byte[]> mTrainerWrites = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mBattery = 80;
    private int mRssi = -60;
    private ScanResult mScanResult;
    private DeviceStandIn mDfu;

    public static DeviceStandIn powerMeter(String name, String mac) {
        return new DeviceStandIn(Kind.POWER, name, mac);
    }

    public static DeviceStandIn spdCad(String name, String mac) {
        return new DeviceStandIn(Kind.SPD_CAD, name, mac);
    }

    public static DeviceStandIn trainer(String name, String mac) {
        return new DeviceStandIn(Kind.TRAINER, name, mac);
    }

    public static DeviceStandIn heartRate(String name, String mac) {
        return new DeviceStandIn(Kind.HR, name, mac);
    }

    public DeviceStandIn(Kind kind, String name, String mac) {
        mKind = kind;
        mName = name;
        mMac = mac;
        dfuName = kind == Kind.SPD_CAD ? "BRANOLIN-DFU" : "XPOWER-DFU";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        mDevice = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice device = Shadow.extract(mDevice);
        device.setName(name);
        device.setGattConnectionInterceptor(this::onNewGatt);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (kind == Kind.DFU) {
            service(DFU_SERVICE, DFU_CONTROL, write | notify, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            return;
        }
        service(BATTERY_SERVICE, BATTERY_LEVEL, read | notify);
        if (kind == Kind.HR) {
            service(HR_SERVICE, HR_MEASUREMENT, notify);
            return;
        }
        service(POWER_SERVICE, POWER_MEASUREMENT, notify);
        if (kind == Kind.TRAINER) {
            service(TRAINER_SERVICE, TRAINER_WRITE, write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, TRAINER_NOTIFY, notify);
            return;
        }
        if (kind == Kind.SPD_CAD) {
            service(CSC_SERVICE, CSC_MEASUREMENT, notify);
        }
        service(COMMAND_SERVICE, COMMAND, read | write | notify);
        service(SETTINGS_SERVICE, SETTINGS, read | write | notify);
    }

    private static UUID sig(String shortCode) {
        return UUID.fromString("0000" + shortCode + "-0000-1000-8000-00805F9B34FB");
    }

    /** Adds one service with (uuid, properties) pairs; every characteristic starts with a value. */
    private void service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(characteristics[i].equals(BATTERY_LEVEL) ? new byte[]{(byte) mBattery} : new byte[1]);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        mServices.add(service);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        throw new IllegalArgumentException(mKind + " offers no " + uuid);
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Makes the device visible to running scans and to every scan started later. */
    public DeviceStandIn advertise() {
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        mScanResult = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), mRssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = scanner();
        scanner.addScanResult(mScanResult);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mScanResult);
        }
        return this;
    }

    /** Scans started from now on no longer see the device. */
    public void stopAdvertising() {
        if (mScanResult != null) {
            Collection<ScanResult> results = ReflectionHelpers.getField(scanner(), "scanResults");
            results.remove(mScanResult);
            mScanResult = null;
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return Shadow.extract(scanner);
    }

    public boolean isConnected() {
        return !mLinks.isEmpty();
    }

    /** Drops every link from the device side (the app sees a disconnect it did not ask for). */
    public void disconnect() {
        for (Link link : new ArrayList<>(mLinks)) {
            link.mShadow.notifyDisconnection(mMac);
        }
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        mBattery = battery;
        characteristic(BATTERY_LEVEL).setValue(new byte[]{(byte) battery});
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
        for (Link link : mLinks) {
            link.mShadow.setRssi(rssi);
        }
    }

    /** Every write the command characteristic received, in order. */
    public List<byte[]> commands() {
        return mCommands;
    }

    /** Every write the trainer's write characteristic received, in order. */
    public List<byte[]> trainerWrites() {
        return mTrainerWrites;
    }

    /** The bootloader device advertising since 0x01, or null. */
    public DeviceStandIn dfu() {
        return mDfu;
    }

    /** Sends a notification to every connection that enabled it; returns how many got it. */
    public int notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(value);
        int sent = 0;
        for (Link link : new ArrayList<>(mLinks)) {
            if (link.mNotifying.contains(uuid)) {
                link.mApp.onCharacteristicChanged(link.mGatt, characteristic, value.clone());
                sent++;
            }
        }
        return sent;
    }

    /** Cycling power measurement with pedal balance, torque and crank revolution data (11 bytes). */
    public int notifyPower(int watts, int leftBalancePercent, int crankRevolutions, int crankEventTime) {
        return notify(POWER_MEASUREMENT, new byte[]{0x25, 0, lo(watts), hi(watts), (byte) (leftBalancePercent * 2), 0, 0,
                lo(crankRevolutions), hi(crankRevolutions), lo(crankEventTime), hi(crankEventTime)});
    }

    public int notifyOffset(int left, int right) {
        return notify(SETTINGS, new byte[]{lo(left), hi(left), 0, 0, 0, 0, lo(right), hi(right)});
    }

    /** CSC measurement with wheel (32-bit revolutions) and crank data. */
    public int notifyCsc(int wheelRevolutions, int wheelEventTime, int crankRevolutions, int crankEventTime) {
        return notify(CSC_MEASUREMENT, new byte[]{0x03, lo(wheelRevolutions), hi(wheelRevolutions),
                (byte) (wheelRevolutions >> 16), (byte) (wheelRevolutions >> 24), lo(wheelEventTime), hi(wheelEventTime),
                lo(crankRevolutions), hi(crankRevolutions), lo(crankEventTime), hi(crankEventTime)});
    }

    public int notifyHeartRate(int bpm) {
        return notify(HR_MEASUREMENT, new byte[]{0, (byte) bpm});
    }

    private static byte lo(int value) {
        return (byte) value;
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }

    private static int arg(byte[] value, int index) {
        return value.length > index + 1 ? ((value[index] & 0xFF) << 8) | (value[index + 1] & 0xFF) : 0;
    }

    /** Applies one command and leaves its answer (or the written bytes) as the characteristic's value. */
    private void command(BluetoothGattCharacteristic characteristic, byte[] value) {
        mCommands.add(value.clone());
        byte[] answer = null;
        switch (value.length == 0 ? -1 : value[0] & 0xFF) {
            case 0x01:
                mHandler.post(this::enterDfu);
                break;
            case 0x05:
            case 0x08:
                answer = new byte[]{0x38, (byte) (calibrationOk ? 1 : 0)};
                final byte[] result = answer;
                mHandler.post(() -> notify(COMMAND, result));
                break;
            case 0x38:
                answer = new byte[]{0x38, (byte) (calibrationOk ? 1 : 0)};
                break;
            case 0x31:
                answer = new byte[]{0x31, (byte) sensorType};
                break;
            case 0x34:
                answer = new byte[]{0x34, (byte) dac};
                break;
            case 0x39:
                answer = new byte[]{0x39, lo(id), hi(id), lo(coefficient), hi(coefficient), lo(lowTemp), hi(lowTemp),
                        lo(lowTempCoefficient), hi(lowTempCoefficient), lo(highTemp), hi(highTemp), lo(highTempCoefficient),
                        hi(highTempCoefficient), (byte) dac, lo(adc), hi(adc), lo(zeroTemp), hi(zeroTemp), lo(middleTemp), hi(middleTemp)};
                break;
            case 0x3A:
                answer = new byte[]{0x3A, 0, 0, (byte) (newSdk ? 1 : 0)};
                break;
            case 0x3C:
                answer = new byte[]{0x3C, lo(version), hi(version)};
                break;
            case 0x3D:
                answer = new byte[]{0x3D, (byte) adjust};
                break;
            case 0x3F:
                answer = new byte[]{0x3F, (byte) factoryAdjust, (byte) saveEnable, lo(backCoefficient), hi(backCoefficient)};
                break;
            case 0x40:
                id = arg(value, 1);
                break;
            case 0x41:
                coefficient = arg(value, 1);
                break;
            case 0x42:
                lowTemp = arg(value, 1);
                lowTempCoefficient = arg(value, 3);
                break;
            case 0x43:
                highTemp = arg(value, 1);
                highTempCoefficient = arg(value, 3);
                break;
            case 0x44:
                dac = arg(value, 1);
                break;
            case 0x45:
                middleTemp = arg(value, 1);
                break;
            case 0x46:
                factoryAdjust = arg(value, 1);
                break;
            case 0x47:
                adjust = arg(value, 1);
                break;
            case 0x48:
                backCoefficient = arg(value, 1);
                break;
            case 0x4D:
                protocol = value.length > 1 ? value[1] : protocol;
                break;
            case 0x75:
                answer = new byte[]{0x75, (byte) spiderType};
                break;
            case 0x79:
                answer = new byte[]{0x79, (byte) rightSideType};
                break;
            case 0x80:
                rightSideType = value.length > 1 ? value[1] : rightSideType;
                break;
        }
        if (answer != null) {
            characteristic.setValue(answer);
        }
    }

    private void enterDfu() {
        disconnect();
        stopAdvertising();
        String[] octets = mMac.split(":");
        octets[5] = String.format("%02X", (Integer.parseInt(octets[5], 16) + 1) & 0xFF);
        mDfu = new DeviceStandIn(Kind.DFU, dfuName, String.join(":", octets)).advertise();
    }

    /** Called by ShadowBluetoothDevice for each BluetoothGatt made for this address. */
    private void onNewGatt(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final Link link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setRssi(mRssi);
        mHandler.post(() -> {
            if (connectable) {
                mLinks.add(link);
                shadow.notifyConnection(mMac);
            } else {
                link.mApp.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** One connection: sees the app's GATT traffic first, then passes it on to the app's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final ShadowBluetoothGatt mShadow;
        final BluetoothGattCallback mApp;
        final Set<UUID> mNotifying = new HashSet<>();

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            mGatt = gatt;
            mShadow = shadow;
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLinks.remove(this);
                mNotifying.clear();
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, characteristic.getUuid().equals(failingRead) ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
            if (characteristic.getUuid().equals(COMMAND)) {
                command(characteristic, value);
            } else if (characteristic.getUuid().equals(TRAINER_WRITE)) {
                mTrainerWrites.add(value.clone());
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (value != null && value.length > 0 && value[0] != 0) {
                mNotifying.add(descriptor.getCharacteristic().getUuid());
            } else {
                mNotifying.remove(descriptor.getCharacteristic().getUuid());
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mApp.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }
    }
}
