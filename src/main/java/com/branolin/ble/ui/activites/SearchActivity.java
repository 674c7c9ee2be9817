/*
 * Runs the add-sensor screen. Once the location and storage permissions are granted, it starts
 * BleService and a BLE scan. Two lists are shown: the devices held in Data's shared list and the
 * named devices the scan reports. Row taps never connect directly; they post BluetoothEvents on
 * the EventBus, and every BluetoothEvent this screen receives redraws both lists. While the screen
 * is resumed, a handler also redraws the connected list every 5 s so that polled signal values
 * appear.
 */
package com.branolin.ble.ui.activites;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.branolin.ble.Data;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.model.Device;
import com.branolin.ble.service.BleService;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Add a sensor: starts BleService and scans, then lists the connected devices (Data) and the devices
 * found. Tapping a found device asks BleService to connect it; tapping a connected one opens the
 * screen of its type, a dropped one asks BleService to reconnect it.
 */
@RuntimePermissions
public class SearchActivity extends BaseActivity {

    @BindView(R.id.listView_connected)
    ListView mListViewConnected;
    @BindView(R.id.listView_found)
    ListView mListViewFound;

    /**
     * Only the scan callback fills this list, and it is never cleared or deduplicated, so a device
     * reported twice appears as two rows; row positions index it directly.
     */
    private final List<BleDevice> mFoundDevices = new ArrayList<>();
    /**
     * One adapter class serves both lists, and its constructor flag chooses the source.
     */
    private DeviceAdapter mConnectedAdapter;
    private DeviceAdapter mFoundAdapter;
    /**
     * Created while the activity is constructed on the main thread, so mRefresh runs there too.
     */
    private final Handler mHandler = new Handler();
    /**
     * BleService's RSSI poll fills each device's signal every 5 s and posts nothing: the connected
     * rows are redrawn as often while the screen shows.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            mConnectedAdapter.notifyDataSetChanged();
            // Reposting makes a loop that ends only when onPause removes the callback.
            mHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        // Stays registered until onDestroy rather than onPause, so events posted while another
        // screen is on top still update the lists.
        EventBus.getDefault().register(this);

        mConnectedAdapter = new DeviceAdapter(true);
        mListViewConnected.setAdapter(mConnectedAdapter);
        mFoundAdapter = new DeviceAdapter(false);
        mListViewFound.setAdapter(mFoundAdapter);

        // The generated dispatcher calls startBleService at once if all four permissions are held;
        // otherwise it waits for the grant result. If a permission is denied, the method is not
        // called.
        SearchActivityPermissionsDispatcher.startBleServiceWithPermissionCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the refresh loop immediately, and onPause removes it so it never runs while the
        // screen is hidden.
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    void startBleService() {
        // Initialisation comes first because the scan below uses the same BleManager singleton.
        BleManager.getInstance().init(getApplication());
        startService(new Intent(this, BleService.class));
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Devices that advertise no name are skipped. Named ones are appended as they are
                // reported, and the list is redrawn after each one.
                if (bleDevice.getName() != null) {
                    mFoundDevices.add(bleDevice);
                    mFoundAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant result to the dispatcher, so startBleService runs once everything is
        // granted.
        SearchActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnItemClick(R.id.listView_found)
    void onFoundItemClick(int position) {
        BluetoothEvent event = new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_CONNECT);
        // The row position indexes mFoundDevices in the adapter's order. Only the Android device
        // is sent, and BleService is expected to answer with further events.
        event.setBluetoothDevice(mFoundDevices.get(position).getDevice());
        EventBus.getDefault().post(event);
    }

    @OnItemClick(R.id.listView_connected)
    void onConnectedItemClick(int position) {
        Device device = Data.getInstance().getDevices().get(position);
        // A dropped device is reconnected by its address instead of opening its screen.
        if (!device.isConnect()) {
            BluetoothEvent event = new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_RECONNECT);
            event.setAddress(device.getDeviceAddress());
            EventBus.getDefault().post(event);
            return;
        }
        // A name that passed BleService's gate but no type rule leaves the type unset: no screen.
        if (device.getProductName() == null) {
            return;
        }
        Intent intent;
        // XPOWER-family and DFU devices open XPOWERActivity, speed and cadence devices open
        // SPDCADActivity, and any other type opens nothing.
        switch (device.getType()) {
            case XPOWER:
            case XPOWER_R:
            case XPOWER_GREEN:
            case DUAL_XPOWER_L:
            case DUAL_XPOWER_R:
            case XPOWER_S:
            case XPOWER_S_GEN2:
            case DFU:
                intent = new Intent(this, XPOWERActivity.class);
                break;
            case SPD:
            case CAD:
                intent = new Intent(this, SPDCADActivity.class);
                break;
            default:
                return;
        }
        // The value is the row position, which equals the device's index in Data's list because
        // the adapter reads that list in order; both screens receive it under the same key.
        intent.putExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, position);
        startActivity(intent);
    }

    /**
     * Posted from the main thread (BleManager answers there), so the lists can be refreshed here.
     */
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        // A failed connection shows its message in a dialog. Every event, whatever its action,
        // then redraws both lists.
        if (event.getACTION() == BluetoothEvent.ACTION.DEVICE_CONNECT_FAILURE) {
            showConfirmMessage(event.getString());
        }
        mConnectedAdapter.notifyDataSetChanged();
        mFoundAdapter.notifyDataSetChanged();
    }

    /**
     * Connected rows: name, product name, signal, state. Found rows: name and MAC address.
     */
    private class DeviceAdapter extends BaseAdapter {
        /**
         * When true, rows come from Data's shared device list; when false, they come from this
         * screen's scan results.
         */
        private final boolean mConnected;

        DeviceAdapter(boolean connected) {
            mConnected = connected;
        }

        @Override
        public int getCount() {
            // Counted from the source on each call, so calling notifyDataSetChanged is enough
            // after either list changes.
            return mConnected ? Data.getInstance().getDevices().size() : mFoundDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mConnected ? Data.getInstance().getDevices().get(position) : mFoundDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list has none to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            }
            TextView name = convertView.findViewById(R.id.textView_name);
            TextView detail = convertView.findViewById(R.id.textView_detail);
            TextView signal = convertView.findViewById(R.id.textView_signal);
            TextView state = convertView.findViewById(R.id.textView_status);
            if (mConnected) {
                Device device = Data.getInstance().getDevices().get(position);
                name.setText(device.getDeviceName());
                detail.setText(device.getProductName());
                // Shows the device's signal as the plain number stored on it.
                signal.setText(String.valueOf(device.getSignal()));
                state.setText(device.isConnect() ? R.string.connected : R.string.disconnected);
            } else {
                BleDevice bleDevice = mFoundDevices.get(position);
                name.setText(bleDevice.getName());
                detail.setText(bleDevice.getMac());
                // Found rows have no signal, and clearing the text stops a recycled row from
                // showing an old value.
                signal.setText("");
            }
            return convertView;
        }
    }
}
