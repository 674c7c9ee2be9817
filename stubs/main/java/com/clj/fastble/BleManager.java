// Stand-in for the FastBle library, written from this app's callers (called members only): scan,
// connect and the GATT operations through android.bluetooth. Callers may call from any thread; the
// work runs on the main thread, one GATT operation at a time per connection (queued), and every
// callback arrives on the main thread. A failed service/characteristic lookup fails through the
// callback. Timeouts: scan 10 s (then onScanFinished), connect 10 s, each operation 5 s.
package com.clj.fastble;

import android.app.Application;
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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class BleManager {
    private static final long SCAN_TIME = 10000;
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long OPERATE_TIMEOUT = 5000;
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager sInstance = new BleManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();
    private Context mContext;
    private ScanCallback mScanCallback;
    private BleScanCallback mBleScanCallback;
    private List<BleDevice> mScanResults = new ArrayList<>();
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    public static BleManager getInstance() {
        return sInstance;
    }

    /** Keeps the application context; a new application starts with no scan and no connection. */
    public void init(Application app) {
        if (mContext != app) {
            mConnections.clear();
            mScanCallback = null;
            mBleScanCallback = null;
        }
        mContext = app;
    }

    public void scan(final BleScanCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
                if (mScanCallback != null || scanner == null) {
                    callback.onScanStarted(false);
                    return;
                }
                mBleScanCallback = callback;
                mScanResults = new ArrayList<>();
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        found(this, result.getDevice());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            found(this, result.getDevice());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        mHandler.post(mScanTimeout);
                    }
                };
                callback.onScanStarted(true);
                scanner.startScan(mScanCallback);
                mHandler.postDelayed(mScanTimeout, SCAN_TIME);
            }
        });
    }

    private void found(final ScanCallback scan, final BluetoothDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scan != mScanCallback) {
                    return;
                }
                for (BleDevice known : mScanResults) {
                    if (known.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                BleDevice bleDevice = new BleDevice(device);
                mScanResults.add(bleDevice);
                mBleScanCallback.onScanning(bleDevice);
            }
        });
    }

    /** Stops the scan at once; onScanFinished follows on the main thread. */
    public void cancelScan() {
        runOnMain(mScanTimeout);
    }

    private void finishScan() {
        if (mScanCallback == null) {
            return;
        }
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        final BleScanCallback callback = mBleScanCallback;
        final List<BleDevice> results = mScanResults;
        mScanCallback = null;
        mBleScanCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(results);
            }
        });
    }

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection old = mConnections.remove(bleDevice.getMac());
                if (old != null) {
                    old.close();
                }
                Connection connection = new Connection(bleDevice, callback);
                mConnections.put(bleDevice.getMac(), connection);
                callback.onStartConnect();
                connection.connect();
            }
        });
    }

    public void connect(final String mac, final BleGattCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                connect(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)), callback);
            }
        });
    }

    public void disconnect(final BleDevice bleDevice) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connection(bleDevice);
                if (connection != null) {
                    connection.mActiveDisconnect = true;
                    connection.mGatt.disconnect();
                }
            }
        });
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        return connection == null ? null : connection.mGatt;
    }

    public void read(BleDevice bleDevice, final String uuidService, final String uuidRead, final BleReadCallback callback) {
        enqueue(bleDevice, new Operation() {
            @Override
            String start(Connection connection) {
                // FastBle fails a read on a characteristic that lacks the read property; this stub
                // checks only that the characteristic exists.
                BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidRead);
                if (characteristic == null) {
                    return "characteristic not found: " + uuidService + " / " + uuidRead;
                }
                return connection.mGatt.readCharacteristic(characteristic) ? null : "read refused";
            }

            @Override
            void done(byte[] value, int rssi) {
                callback.onReadSuccess(value);
            }

            @Override
            void fail(BleException exception) {
                callback.onReadFailure(exception);
            }
        });
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuidService, uuidWrite, data, true, callback);
    }

    /** With split, data longer than 20 bytes goes as 20-byte packets, each reported by onWriteSuccess. */
    public void write(BleDevice bleDevice, final String uuidService, final String uuidWrite, byte[] data, boolean split,
                      final BleWriteCallback callback) {
        final List<byte[]> packets = new ArrayList<>();
        // FastBle refuses null or empty data through onWriteFailure. Here an empty array goes out
        // as one zero-length packet, and null throws NullPointerException.
        for (int i = 0; split && i < data.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        if (packets.isEmpty()) {
            packets.add(data.clone());
        }
        enqueue(bleDevice, new Operation() {
            int mIndex;

            @Override
            String start(Connection connection) {
                // FastBle also fails a write when the characteristic has neither write property;
                // this stub writes to any characteristic it finds.
                BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidWrite);
                if (characteristic == null) {
                    return "characteristic not found: " + uuidService + " / " + uuidWrite;
                }
                characteristic.setValue(packets.get(mIndex));
                return connection.mGatt.writeCharacteristic(characteristic) ? null : "write refused";
            }

            @Override
            boolean more() {
                return mIndex + 1 < packets.size();
            }

            @Override
            void done(byte[] value, int rssi) {
                mIndex++;
                callback.onWriteSuccess(mIndex, packets.size(), packets.get(mIndex - 1));
            }

            @Override
            void fail(BleException exception) {
                callback.onWriteFailure(exception);
            }
        });
    }

    /** Enables notifications through the client characteristic configuration descriptor (2902). */
    public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify, final BleNotifyCallback callback) {
        enqueue(bleDevice, new Operation() {
            UUID mUuid;

            @Override
            String start(Connection connection) {
                BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidNotify);
                if (characteristic == null) {
                    return "characteristic not found: " + uuidService + " / " + uuidNotify;
                }
                mUuid = characteristic.getUuid();
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (!connection.mGatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
                    return "notification refused";
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return connection.mGatt.writeDescriptor(descriptor) ? null : "descriptor write refused";
            }

            @Override
            void done(byte[] value, int rssi) {
                Connection connection = connection(bleDevice);
                if (connection != null) {
                    connection.mNotifyCallbacks.put(mUuid, callback);
                }
                callback.onNotifySuccess();
            }

            @Override
            void fail(BleException exception) {
                callback.onNotifyFailure(exception);
            }
        });
    }

    /** Turns the notification off; false when there is no connection or no such characteristic. */
    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        final Connection connection = connection(bleDevice);
        final BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(uuidService, uuidNotify);
        if (characteristic == null) {
            return false;
        }
        connection.mNotifyCallbacks.remove(characteristic.getUuid());
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        boolean success = connection.mGatt.setCharacteristicNotification(characteristic, false);
        if (descriptor != null) {
            enqueue(bleDevice, new Operation() {
                @Override
                String start(Connection connection) {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    return connection.mGatt.writeDescriptor(descriptor) ? null : "descriptor write refused";
                }

                @Override
                void done(byte[] value, int rssi) {
                }

                @Override
                void fail(BleException exception) {
                }
            });
        }
        return success;
    }

    public void readRssi(BleDevice bleDevice, final BleRssiCallback callback) {
        enqueue(bleDevice, new Operation() {
            @Override
            String start(Connection connection) {
                return connection.mGatt.readRemoteRssi() ? null : "rssi read refused";
            }

            @Override
            void done(byte[] value, int rssi) {
                callback.onRssiSuccess(rssi);
            }

            @Override
            void fail(BleException exception) {
                callback.onRssiFailure(exception);
            }
        });
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : mConnections.get(bleDevice.getMac());
    }

    private void enqueue(final BleDevice bleDevice, final Operation operation) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connection(bleDevice);
                if (connection == null || !connection.mConnected) {
                    operation.fail(new BleException(BleException.ERROR_CODE_OTHER, "device not connected"));
                    return;
                }
                connection.mQueue.add(operation);
                connection.next();
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /** One queued GATT operation: start returns null when started, or why it could not start. */
    private abstract static class Operation {
        abstract String start(Connection connection);

        boolean more() {
            return false;
        }

        abstract void done(byte[] value, int rssi);

        abstract void fail(BleException exception);
    }

    /**
     * One GATT connection. The BluetoothGattCallback methods may come on any thread: they copy what
     * they need and continue on the main thread.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice mBleDevice;
        final BleGattCallback mCallback;
        final LinkedList<Operation> mQueue = new LinkedList<>();
        final Map<UUID, BleNotifyCallback> mNotifyCallbacks = new HashMap<>();
        BluetoothGatt mGatt;
        Operation mCurrent;
        boolean mConnected;
        boolean mActiveDisconnect;
        boolean mClosed;
        final Runnable mConnectTimeout = new Runnable() {
            @Override
            public void run() {
                connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
            }
        };
        final Runnable mOperateTimeout = new Runnable() {
            @Override
            public void run() {
                complete(BluetoothGatt.GATT_FAILURE, null, 0, "operation timeout");
            }
        };

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            mBleDevice = bleDevice;
            mCallback = callback;
        }

        void connect() {
            BluetoothDevice device = mBleDevice.getDevice();
            mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
            mGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(mContext, false, this);
            if (mGatt == null) {
                connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed"));
            }
        }

        BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic) {
            try {
                BluetoothGattService service = mGatt.getService(UUID.fromString(uuidService));
                return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }

        void close() {
            mClosed = true;
            mConnected = false;
            mHandler.removeCallbacks(mConnectTimeout);
            mHandler.removeCallbacks(mOperateTimeout);
            if (mGatt != null) {
                mGatt.close();
            }
            if (mConnections.get(mBleDevice.getMac()) == this) {
                mConnections.remove(mBleDevice.getMac());
            }
            List<Operation> pending = new ArrayList<>(mQueue);
            if (mCurrent != null) {
                pending.add(0, mCurrent);
            }
            mQueue.clear();
            mCurrent = null;
            for (Operation operation : pending) {
                operation.fail(new BleException(BleException.ERROR_CODE_OTHER, "device disconnected"));
            }
        }

        void connectFailed(BleException exception) {
            if (mClosed) {
                return;
            }
            if (mGatt != null) {
                mGatt.disconnect();
            }
            close();
            mCallback.onConnectFail(mBleDevice, exception);
        }

        void next() {
            while (mCurrent == null && !mQueue.isEmpty() && !mClosed) {
                mCurrent = mQueue.poll();
                String error = mCurrent.start(this);
                if (error == null) {
                    mHandler.postDelayed(mOperateTimeout, OPERATE_TIMEOUT);
                } else {
                    Operation failed = mCurrent;
                    mCurrent = null;
                    failed.fail(new BleException(BleException.ERROR_CODE_OTHER, error));
                }
            }
        }

        void complete(int status, byte[] value, int rssi, String error) {
            Operation operation = mCurrent;
            if (operation == null || mClosed) {
                return;
            }
            mHandler.removeCallbacks(mOperateTimeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCurrent = null;
                operation.fail(new BleException(error == null ? BleException.ERROR_CODE_GATT : BleException.ERROR_CODE_TIMEOUT,
                        error == null ? "gatt status " + status : error));
            } else if (operation.more()) {
                operation.done(value, rssi);
                String startError = operation.start(this);
                if (startError == null) {
                    mHandler.postDelayed(mOperateTimeout, OPERATE_TIMEOUT);
                    return;
                }
                mCurrent = null;
                operation.fail(new BleException(BleException.ERROR_CODE_OTHER, startError));
            } else {
                mCurrent = null;
                operation.done(value, rssi);
            }
            next();
        }

        private void onMain(Runnable runnable) {
            mHandler.post(runnable);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (mClosed || gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "discover services failed"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        if (!mConnected) {
                            connectFailed(new BleException(BleException.ERROR_CODE_GATT, "connect failed, gatt status " + status));
                            return;
                        }
                        close();
                        mCallback.onDisConnected(mActiveDisconnect, mBleDevice, gatt, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (mClosed || mConnected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        connectFailed(new BleException(BleException.ERROR_CODE_GATT, "discover services failed, gatt status " + status));
                        return;
                    }
                    mHandler.removeCallbacks(mConnectTimeout);
                    mConnected = true;
                    mCallback.onConnectSuccess(mBleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = copy(characteristic.getValue());
            onMain(new Runnable() {
                @Override
                public void run() {
                    complete(status, value, 0, null);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    complete(status, null, 0, null);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    complete(status, null, 0, null);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    complete(status, null, rssi, null);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = copy(characteristic.getValue());
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback callback = mNotifyCallbacks.get(uuid);
                    if (callback != null && !mClosed) {
                        callback.onCharacteristicChanged(value);
                    }
                }
            });
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? new byte[0] : value.clone();
    }
}
