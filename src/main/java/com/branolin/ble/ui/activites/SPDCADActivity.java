/*
 * Screen for one connected sensor: it shows battery, signal strength, live power and cadence,
 * sends mode-switch commands, and runs over-the-air firmware updates through the Nordic DFU
 * library. On creation a callback chain reads battery, then sensor type, then firmware version,
 * and only then enables three characteristic notifications; a timer polls RSSI every five seconds
 * in parallel. The firmware path is: query a server, compare against the version read from the
 * device, download a zip, tell the device to reboot into its bootloader, scan for it by name, and
 * start the DFU service. The flags isDfu and isStartDfu are shared across these callbacks to keep
 * disconnects and repeated scans from cutting the update short.
 */
package com.branolin.ble.ui.activites;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.branolin.ble.BleDoneListener;
import com.branolin.ble.ByteUtils;
import com.branolin.ble.Data;
import com.branolin.ble.PreferenceHelper;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.model.Device;
import com.branolin.ble.model.firmware.Firmware;
import com.branolin.ble.service.DfuService;
import com.branolin.ble.ui.fragment.DeviceInfoFragment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SPDCADActivity extends BaseActivity {

    /**
     * Shared tail of the standard Bluetooth base UUID; each constant below prepends an
     * eight-hex-digit prefix, so a 16-bit assigned number like 180F becomes
     * 0000180F-0000-1000-8000-00805F9B34FB.
     */
    public static final String BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB";

    private static final String TAG = "";

    /**
     * Standard Battery Service and its Battery Level characteristic, read once in updateBattery to
     * show the percentage.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-" + BASE_BLUETOOTH_UUID_POSTFIX);
    private static final UUID BATTERY_WRITE_READ_UUID = UUID.fromString("00002A19-" + BASE_BLUETOOTH_UUID_POSTFIX);

    /**
     * Standard Cycling Power service and its measurement characteristic; notifications from it
     * feed mPowerNotifyCallback, which derives both power and cadence.
     */
    private static final UUID POWER_SERVICE_UUID = UUID.fromString("00001818-" + BASE_BLUETOOTH_UUID_POSTFIX);
    private static final UUID POWER_SERVICE_NOTIFY_UUID = UUID.fromString("00002A63-" + BASE_BLUETOOTH_UUID_POSTFIX);

    /**
     * Vendor service whose single characteristic carries every command in this class: type query
     * 0x31, version query 0x3c, the mode-switch pair (empty then 2), and 1 before the DFU scan.
     * Replies are read back from the same characteristic, and it is also subscribed for
     * notifications.
     */
    private static final UUID POWER_PRIVATE_SERVICE_UUID = UUID.fromString("A8541000-072B-8FB3-274B-3C570000F274");
    private static final UUID POWER_PRIVATE_WRITE_UUID = UUID.fromString("A8542000-072B-8FB3-274B-3C570000F274");

    /**
     * Second vendor characteristic; it is only subscribed in onCreate and unsubscribed in
     * onDestroy, and its notifications go to mOffsetNotifyCallback.
     */
    private static final UUID POWER_SETTINGS_PRIVATE_SERVICE_UUID = UUID.fromString("A8541001-072B-8FB3-274B-3C570000F274");
    private static final UUID POWER_SETTINGS_PRIVATE_WRITE_UUID = UUID.fromString("A8542102-072B-8FB3-274B-3C570000F274");

    @BindView(R.id.imageView_signal)
    ImageView mImageViewSignal;
    @BindView(R.id.textView_signal)
    TextView mTextViewSignal;
    @BindView(R.id.imageView_battery)
    ImageView mImageViewBattery;
    @BindView(R.id.textView_battery)
    TextView mTextViewBattery;
    @BindView(R.id.tl_1)
    SlidingTabLayout mSlidingTabLayout;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.textView_device_name)
    TextView mTextViewDeviceName;
    @BindView(R.id.textView_status)
    TextView mTextViewStatus;
    @BindView(R.id.textView_product_name)
    TextView mTextViewProductName;
    @BindView(R.id.textView_version)
    TextView mTextViewVersion;
    @BindView(R.id.textView_power)
    TextView mTextViewPower;
    @BindView(R.id.textView_cadence)
    TextView mTextViewCadence;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    public static final String INTENT_DATA_DEVICE = "INTENT_DATA_DEVICE";
    public static final String INTENT_DATA_DEVICE_INDEX = "INTENT_DATA_DEVICE_INDEX";

    /**
     * Looked up by index from the shared Data device list in onCreate; every BLE call here reads
     * its BleDevice, so it must be set before initView and the read chain run.
     */
    private Device mDevice;

    /**
     * Initiator is built in dfu() once the bootloader is found, and the error handler reuses it
     * for a single restart, so it stays null until an update has begun.
     */
    private DfuServiceController mDfuServiceController;
    private DfuServiceInitiator mDfuServiceInitiator;

    private ThinDownloadManager mDownloadManager;
    private Timer mTimer;
    private OkHttpClient mHttpClient;

    /**
     * Firmware version from getVersion; it stays 0 when the read fails or the reply is malformed,
     * so any published server version above 0 will then be offered as an update.
     */
    private int mVersionCode = 0;

    /**
     * Set once the firmware download completes, just before the reboot command; while true, the
     * disconnect that the reboot causes no longer closes this screen.
     */
    private boolean isDfu = false;

    /**
     * Set once the DFU service is started; it stops the rescan loop in onScanFinished and is also
     * set by the error-retry path.
     */
    boolean isStartDfu = false;

    /**
     * Never reassigned in this class, so the server version comparison in upgradeFirmware always
     * runs.
     */
    private boolean isNewSdk = true;

    /**
     * Constructed with the activity on the main thread, so posted runnables run there; BLE, timer
     * and HTTP callbacks post through it before touching views.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs on the Timer's own thread and hops to the main thread before asking for RSSI. A
     * TimerTask may be scheduled only once, and onCreate schedules it a single time.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().readRssi(mDevice.getBleDevice(), mRssiCallback);
                }
            });
        }
    };

    /**
     * Download address from the firmware response in upgradeFirmware; the confirm dialog's OK
     * handler reads it later, so it must be assigned before that dialog is shown.
     */
    String url = "";

    /**
     * Written on the notification callback thread and read inside a runnable posted to the main
     * thread; the last parsed value persists when a packet is too short to carry it.
     */
    int mPower = 0;

    int mCadence = 0;

    /**
     * Parses each measurement packet at fixed byte offsets: power from bytes 2 and 3, crank
     * revolutions from 7 and 8, crank event time from 9 and 10. It then posts both current values
     * to the views.
     */
    private BleNotifyCallback mPowerNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
        }

        @Override
        public void onNotifyFailure(BleException exception) {
        }

        @Override
        public void onCharacteristicChanged(final byte[] data) {
            Log.e(TAG, "onCharacteristicChanged: " + ByteUtils.byte2hex(data));
            // Bytes 2 and 3 must both exist, hence a length of at least 4; shorter packets leave
            // mPower unchanged.
            if (data.length > 3) {
                mPower = ByteUtils.bytes2ToInt(new byte[]{data[2], data[3]});
            }

            // Bytes 7 through 10 must exist, so a length of at least 11 is needed; shorter packets
            // leave mCadence at its previous value.
            if (data.length > 10) {
                final int crankRevolutions = ByteUtils.bytes2ToInt(new byte[]{data[7], data[8]});
                int crankEventTime = ByteUtils.bytes2ToInt(new byte[]{data[9], data[10]});
                mCadence = measureCadence(crankRevolutions, crankEventTime);
            }

            // The UI is updated after every packet even if neither field was parsed, which just
            // re-shows the previous numbers.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextViewPower.setText(String.valueOf(mPower));
                    mTextViewCadence.setText(String.valueOf(mCadence));
                }
            });

        }
    };

    /**
     * The previous crank sample, kept between notifications by measureCadence; -1 means no sample
     * has been seen, so the first packet only seeds these and reports 0.
     */
    private int mLastCrankEventTime = -1;
    private int mLastCrankRevolutions = -1;

    private BleNotifyCallback mSettingNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
        }

        @Override
        public void onNotifyFailure(BleException exception) {

        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if ((data[0] & 0xff) == 0x38) {
                byte individualSpeed = data[1];
            }
        }
    };

    private BleNotifyCallback mOffsetNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
        }

        @Override
        public void onNotifyFailure(BleException exception) {

        }

        @Override
        public void onCharacteristicChanged(byte[] data) {

        }
    };

    /**
     * Receives the result of the five-second RSSI poll and shows the raw dBm value; failures are
     * ignored, so the previous reading stays on screen.
     */
    private BleRssiCallback mRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiFailure(BleException exception) {

        }

        @Override
        public void onRssiSuccess(int rssi) {
            mTextViewSignal.setText(String.valueOf(rssi));
        }
    };

    /**
     * Registered in onResume and unregistered in onDestroy. It drives the update dialogs: a
     * loading message while the service prepares, a progress dialog once upload starts, and a
     * final dialog that closes the screen.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        // Counts errors for this listener instance; it is never reset, so one automatic restart is
        // allowed per activity lifetime.
        int retryCount = 0;

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            Log.e(TAG, "");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, final String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.e(TAG, "onError: " + message);
            retryCount++;
            // First error (count 1) takes the else branch and restarts; the second and later
            // errors show the give-up dialog, which drops the device from the shared list,
            // disconnects it and closes the screen.
            if (retryCount > 1) {
                showConfirmMessage(R.string.cant_find_dfu, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Data.getInstance().getDevices().remove(mDevice);
                        BleManager.getInstance().disconnect(mDevice.getBleDevice());
                        finish();
                    }
                });

            } else {
                // Restarts with the same initiator and the zip path saved in dfu(); both exist
                // because errors arrive only after dfu() has started the service.
                mDfuServiceInitiator.setZip(mDfuZipFilePath);
                mDfuServiceController = mDfuServiceInitiator.start(SPDCADActivity.this, DfuService.class);
                dismissDialog();
                showLoadingMessage(R.string.preparing_firmware);
                isStartDfu = true;
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            // Swaps the loading message for a progress dialog with maximum 100, which
            // onProgressChanged then fills using the library's percent values.
            dismissDialog();
            showProgressMessage(R.string.uploading_firmware, 100);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);

            // The service's notification is cancelled on the main thread using the ID the
            // DfuService class exposes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            });

            dismissDialog();
            // The device reboots into the new firmware, so it is marked disconnected in the shared
            // model before the screen closes.
            mDevice.setConnect(false);
            new MaterialDialog.Builder(SPDCADActivity.this)
                    .canceledOnTouchOutside(false)
                    .content(R.string.complete_firmware)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Assumes the dialog from onDfuProcessStarted is current; percent runs 0 to 100,
            // matching that dialog's maximum.
            Log.e(TAG, "onProgressChanged: " + percent);
            getDialog().setProgress(percent);

        }
    };

    /**
     * Binds views and registers for bus events, resolves the device from the intent index, then
     * starts a background thread. That thread runs the battery, type and version reads one after
     * another through BleDoneListener callbacks before enabling notifications. The tab pager is
     * set up at the end on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the application layout
        setContentView(R.layout.activity_spdcad);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The index refers to the process-wide Data device list; the caller must pass a valid
        // position, or get() throws.
        if (getIntent().getExtras() != null) {
            this.mDevice = Data.getInstance().getDevices().get(getIntent().getExtras().getInt(INTENT_DATA_DEVICE_INDEX));
        } else {
            finish();
        }
        mHttpClient = new OkHttpClient();
        mDownloadManager = new ThinDownloadManager();

        mTimer = new Timer();

        initView();

        // This loading dialog is dismissed either by the early return for XPOWER_GREEN or after
        // the last notification is enabled.
        showLoadingMessage(R.string.loading);
        new Thread() {
            @Override
            public void run() {
                // XPOWER_GREEN devices skip the whole read chain, the notifications and the RSSI
                // timer; only the dialog is closed.
                if (mDevice.getType() == Device.TYPE.XPOWER_GREEN) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    });
                    return;
                }
                // Every read step calls done on both success and failure, so the chain always
                // reaches the notification step even if the device rejects a command.
                updateBattery(new BleDoneListener() {
                    @Override
                    public void done() {
                        getType(new BleDoneListener() {
                            @Override
                            public void done() {
                                getVersion(new BleDoneListener() {
                                    @Override
                                    public void done() {
                                        // A fresh thread is used because the enabling sequence
                                        // sleeps, and done may be called from the main thread via
                                        // updateBattery's posted runnable.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Notifications are enabled one at a time with 500
                                                    // ms gaps rather than back to back, so one enable
                                                    // request goes out at a time.
                                                    BleManager.getInstance().notify(mDevice.getBleDevice(), POWER_SERVICE_UUID.toString(), POWER_SERVICE_NOTIFY_UUID.toString(), mPowerNotifyCallback);
                                                    sleep(500);
                                                    BleManager.getInstance().notify(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), mSettingNotifyCallback);
                                                    sleep(500);
                                                    BleManager.getInstance().notify(mDevice.getBleDevice(), POWER_SETTINGS_PRIVATE_SERVICE_UUID.toString(), POWER_SETTINGS_PRIVATE_WRITE_UUID.toString(), mOffsetNotifyCallback);

                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissDialog();
                                                        }
                                                    });
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    }
                                });
                            }
                        });

                    }
                });
                // Scheduled right after the read chain is started, not when it finishes: RSSI
                // polling starts at once and repeats every 5000 ms until onDestroy cancels the
                // timer.
                mTimer.schedule(mTimerTask, 0, 5000);
            }
        }.start();


        // Two tabs, labelled for the left and right sensors, each backed by its own
        // DeviceInfoFragment.
        MyAdapter adapter = new MyAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mSlidingTabLayout.setViewPager(mViewPager, new String[]{"LEFT SENSOR", "RIGHT SENSOR"});
    }

    /**
     * Holds a fixed array of two fragments built when the adapter is created; getItem returns
     * those same instances, and getCount is the array length, which must match the two tab titles.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        Fragment[] mFragments = {
                DeviceInfoFragment.newInstance(),
                DeviceInfoFragment.newInstance(),
        };

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }

    /**
     * Fills the header from the stored Device model: name, a connected or disconnected label
     * chosen from isConnect, and the product name, which getType may later overwrite with the
     * sensor kind.
     */
    private void initView() {
        mTextViewDeviceName.setText(mDevice.getDeviceName());
        if (mDevice.isConnect()) {
            mTextViewStatus.setText(R.string.connected);
        } else {
            mTextViewStatus.setText(R.string.disconnected);
        }
        mTextViewProductName.setText(mDevice.getProductName());

        switch (mDevice.getType()) {
            case SPD:
                break;
            case XPOWER:

                break;
            case XPOWER_GREEN:
                break;
        }
    }

    /**
     * Receives Bluetooth events from EventBus; only DEVICE_ON_DISCONNECTED is handled, and events
     * with a null action are ignored.
     */
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        if (event.getACTION() != null) {
            switch (event.getACTION()) {
                case DEVICE_ON_DISCONNECTED:
                    // During an update the reboot into the bootloader disconnects the sensor, so
                    // the screen must stay open for the DFU listener; otherwise it closes on the
                    // main thread with a toast.
                    if (!isDfu) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(SPDCADActivity.this, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, and removed only in onDestroy, not on pause.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations, stops the RSSI timer, and turns off the three
        // notifications onCreate enabled, using the same service and characteristic pairs.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        mTimer.cancel();
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_SERVICE_UUID.toString(), POWER_SERVICE_NOTIFY_UUID.toString());
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString());
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_SETTINGS_PRIVATE_SERVICE_UUID.toString(), POWER_SETTINGS_PRIVATE_WRITE_UUID.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the two mode-switch rows and the firmware-upgrade row; the switch rows write
     * commands to the vendor characteristic, and the upgrade row starts the server check.
     */
    @OnClick({R.id.layout_upgrade, R.id.layout_switch_cad, R.id.layout_switch_spd})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_switch_cad:
                showLoadingMessage(R.string.switching);
                // Two-step command: an empty write first and, only after it succeeds, the single
                // byte 2. The confirmation shows whether or not the second write succeeds, while a
                // failed first write just closes the dialog.
                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWritten) {
                        dismissDialog();
                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{2}, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWritten) {
                                showConfirmMessage(R.string.switch_finish);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                showConfirmMessage(R.string.switch_finish);
                            }
                        });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        dismissDialog();
                    }
                });

                // Runs right after the write is queued, without waiting for its callback, and
                // clears the Android GATT cache; the boolean result is only logged.
                if (internalRefreshDeviceCache(BleManager.getInstance().getBluetoothGatt(mDevice.getBleDevice()))) {
                    Log.e(TAG, "success");
                } else {
                    Log.e(TAG, "failure");
                }
                break;
            // Sends the same two writes and cache refresh as the CAD branch above.
            case R.id.layout_switch_spd:
                showLoadingMessage(R.string.switching);
                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWritten) {
                        dismissDialog();
                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{2}, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWritten) {
                                showConfirmMessage(R.string.switch_finish);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                showConfirmMessage(R.string.switch_finish);
                            }
                        });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        dismissDialog();
                    }
                });

                if (internalRefreshDeviceCache(BleManager.getInstance().getBluetoothGatt(mDevice.getBleDevice()))) {
                    Log.e(TAG, "success");
                } else {
                    Log.e(TAG, "failure");
                }
                break;
            // Starts the update check with both parameters unset.
            case R.id.layout_upgrade:
                upgradeFirmware(false, null);
                break;
        }
    }

    /**
     * Path of the downloaded firmware zip, saved in dfu() so the DFU error handler can restart
     * with the same file.
     */
    private String mDfuZipFilePath;

    /**
     * Fetches the firmware list over HTTP, compares the first record's version with mVersionCode,
     * and asks the user before downloading. After download it commands a reboot and scans for the
     * bootloader. Network callbacks run off the main thread, so every dialog is posted through
     * mHandler.
     */
    private void upgradeFirmware(boolean needConfirm, final Device.TYPE switchTo) {
        Log.e(TAG, "upgradeFirmware: ");
        // XPOWER_GREEN devices never contact the server; they always get the up-to-date message.
        if (mDevice.getType() == Device.TYPE.XPOWER_GREEN) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmMessage(R.string.firmware_newest);
                }
            });

            return;
        }
        showLoadingMessage(R.string.check_newest_firmware);
        // The base URL comes from preferences with a default, and "classes/Firmware" is appended,
        // so a stored URL must end with a slash.
        Request request = new Request.Builder()
                .addHeader("X-Parse-Application-Id", "")
                .addHeader("X-Parse-REST-API-Key", "")
                .url(mPreferences.getString(PreferenceHelper.KEY_SERVER_URL, "https://avoscloud.com/1.1/") + "classes/Firmware")
                .build();
        Call call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("OkHttpClient", "onFailure: ");
                dismissDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading dialog closes before parsing, so an empty result list ends the check
                // silently with no message.
                dismissDialog();
                String jsonData = response.body().string();
                Gson gson = new Gson();
                final Firmware firmware = gson.fromJson(jsonData, Firmware.class);
                // A null or empty results list from Gson ends the check here; otherwise only the
                // first record is used.
                if (firmware.getResults() == null || firmware.getResults().isEmpty()) {
                    return;
                }
                boolean needDownload = true;
                if (isNewSdk) {
                    // Update only on a strictly higher server version: device 12 and server 13
                    // downloads, while server 12 or lower shows the up-to-date message. The url
                    // field is set only in the download case.
                    if (firmware.getResults().get(0).getSpdcad().getVersionCode() > mVersionCode) {
                        needDownload = true;
                        url = firmware.getResults().get(0).getSpdcad().getUrl();
                    } else {
                        needDownload = false;
                    }
                }

                if (needDownload == false) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConfirmMessage(R.string.firmware_newest);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialDialog.Builder(SPDCADActivity.this)
                                    .content(R.string.start_dfu_confirm)
                                    .negativeText(android.R.string.cancel)
                                    .positiveText(android.R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Uri downloadUri = Uri.parse(url);
                                            // The zip always goes to one fixed name in the
                                            // external cache; any earlier copy is deleted first so
                                            // the download starts from an empty file.
                                            Uri destinationUri = Uri.parse(getExternalCacheDir().toString() + "/branolin.zip");
                                            File deleteFile = new File(destinationUri.getPath());
                                            if (deleteFile.exists()) {
                                                deleteFile.delete();
                                            }

                                            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                                                    .setRetryPolicy(new DefaultRetryPolicy())
                                                    .setDestinationURI(destinationUri)
                                                    .setPriority(DownloadRequest.Priority.HIGH)
                                                    .setStatusListener(new DownloadStatusListenerV1() {
                                                        @Override
                                                        public void onDownloadComplete(final DownloadRequest downloadRequest) {
                                                            Log.e(TAG, "onDownloadComplete: " + downloadRequest.getDestinationURI().getPath());

                                                            dismissDialog();
                                                            // Set before the reboot command so that the
                                                            // disconnect it triggers does not close the screen
                                                            // through onEvent.
                                                            isDfu = true;
                                                            showLoadingMessage(R.string.entering_dfu);
                                                            // ask the device to reboot into its DFU bootloader, then look for it
                                                            BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{1}, new BleWriteCallback() {
                                                                @Override
                                                                public void onWriteSuccess(int current, int total, byte[] justWritten) {
                                                                    searchDeviceAndDfu();
                                                                }

                                                                @Override
                                                                public void onWriteFailure(BleException exception) {
                                                                    Log.e(TAG, "onWriteFailure: " + exception.getDescription());
                                                                    Log.e(TAG, "onWriteFailure: " + exception.getCode());
                                                                    searchDeviceAndDfu();
                                                                }

                                                                // Scans for a device advertising the bootloader
                                                                // name; the reboot command may succeed or fail, and
                                                                // both cases fall through to this scan.
                                                                private void searchDeviceAndDfu() {
                                                                    BleManager.getInstance().scan(new BleScanCallback() {
                                                                        @Override
                                                                        public void onScanStarted(boolean success) {
                                                                        }

                                                                        @Override
                                                                        public void onScanning(BleDevice bleDevice) {
                                                                            // Devices without a name are skipped; the first
                                                                            // named match stops the scan and starts DFU at once.
                                                                            if (bleDevice.getName() != null) {
                                                                                Log.e(TAG, "onScanning: " + bleDevice.getName());
                                                                                if ("BRANOLIN-DFU".equals(bleDevice.getName())) {
                                                                                    BleManager.getInstance().cancelScan();
                                                                                    dismissDialog();
                                                                                    dfu(bleDevice);
                                                                                }
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onScanFinished(List<BleDevice> scanResultList) {
                                                                            // Fallback for a match that was not handled while
                                                                            // scanning: the result list is checked, then the
                                                                            // same callback scans again. This loop repeats until
                                                                            // DFU starts or the activity is destroyed.
                                                                            if (!isStartDfu) {
                                                                                for (BleDevice bleDevice : scanResultList) {
                                                                                    if (bleDevice.getName() != null && "BRANOLIN-DFU".equals(bleDevice.getName())) {
                                                                                        dismissDialog();
                                                                                        dfu(bleDevice);
                                                                                    }
                                                                                }
                                                                                // keep scanning until the DFU target shows up, while this screen lives
                                                                                if (!isStartDfu && !isDestroyed()) {
                                                                                    BleManager.getInstance().scan(this);
                                                                                }
                                                                            }
                                                                        }

                                                                        // Builds the initiator for the bootloader's MAC and
                                                                        // name: no service notification, no packet receipt
                                                                        // notifications, bond not kept, no forced DFU, not
                                                                        // foreground, and the experimental buttonless secure
                                                                        // DFU switch enabled. It then starts DfuService with
                                                                        // the downloaded zip.
                                                                        private void dfu(BleDevice bleDevice) {
                                                                            mDfuServiceInitiator = new DfuServiceInitiator(bleDevice.getMac())
                                                                                    .setDeviceName(bleDevice.getName())
                                                                                    .setDisableNotification(true)
                                                                                    .setPacketsReceiptNotificationsEnabled(false)
                                                                                    .setPacketsReceiptNotificationsValue(12)
                                                                                    .setKeepBond(false)
                                                                                    .setForceDfu(false)
                                                                                    .setForeground(false)
                                                                                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

                                                                            mDfuServiceInitiator.setZip(downloadRequest.getDestinationURI().getPath());
                                                                            // Saved for the one automatic retry in the DFU
                                                                            // listener's onError.
                                                                            mDfuZipFilePath = downloadRequest.getDestinationURI().getPath();
                                                                            mDfuServiceController = mDfuServiceInitiator.start(SPDCADActivity.this, DfuService.class);
                                                                            dismissDialog();
                                                                            showLoadingMessage(R.string.preparing_firmware);
                                                                            // Set last; onScanFinished reads it to decide
                                                                            // whether to rescan.
                                                                            isStartDfu = true;
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                                            Log.e(TAG, "onDownloadFailed: " + errorMessage + errorCode);
                                                            dismissDialog();
                                                        }

                                                        @Override
                                                        public void onProgress(
                                                                DownloadRequest downloadRequest, long totalBytes,
                                                                long downloadedBytes, int progress) {
                                                        }
                                                    });
                                            mDownloadManager.add(downloadRequest);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showLoadingMessage(R.string.downloading_firmware);
                                                }
                                            });
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Reads the battery level once and shows byte 0 followed by a percent sign. On success, done
     * runs inside the posted runnable, so the next chain step starts from the main thread; on
     * failure it is called directly from the BLE callback.
     */
    private void updateBattery(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().read(mDevice.getBleDevice(), BATTERY_SERVICE_UUID.toString(), BATTERY_WRITE_READ_UUID.toString(), new BleReadCallback() {
            @Override
            public void onReadSuccess(final byte[] data) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTextViewBattery.setText(String.valueOf(data[0]) + "%");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
            }

            @Override
            public void onReadFailure(BleException exception) {
                Log.e(TAG, "onReadFailure: battery");
                if (bleDoneListener != null) {
                    bleDoneListener.done();
                }
            }
        });
    }


    /**
     * Version query: write 0x3c to the vendor characteristic, then read the reply from the same
     * characteristic. Write and read failures both just call done, leaving mVersionCode at 0.
     */
    private void getVersion(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x3c}, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWritten) {
                BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // done is called before the reply is parsed, so the notification step may
                        // already have started when mVersionCode is set.
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                        // A valid reply echoes 0x3c in byte 0 and has at least three bytes; bytes
                        // 1 and 2 are combined by ByteUtils into the version number.
                        if ((data[0] & 0xff) == 0x3c && data.length > 2) {
                            final int version = ByteUtils.bytes2ToInt(new byte[]{data[1], data[2]});
                            mVersionCode = version;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTextViewVersion.setText(String.valueOf(version));
                                }
                            });
                        } else {
                            // Any other reply shows 1 in the view while mVersionCode stays 0.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTextViewVersion.setText(String.valueOf(1));
                                }
                            });
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Log.e(TAG, "onReadFailure: version");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.e(TAG, "onWriteFailure: version");
                if (bleDoneListener != null) {
                    bleDoneListener.done();
                }
            }
        });
    }

    /**
     * Type query: write 0x31, then read the reply back from the same characteristic. A valid reply
     * relabels the product as a speed or cadence sensor; on any failure the chain still continues
     * through done.
     */
    private void getType(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x31}, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWritten) {
                BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                        Log.e(TAG, "onReadSuccess: " + ByteUtils.byte2hex(data));
                        // A reply counts only if byte 0 echoes 0x31 and byte 1 exists; byte 1 is
                        // read unsigned, 0 to 255.
                        if ((data[0] & 0xff) == 0x31 && data.length > 1) {
                            final int type = data[1] & 0xff;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Byte 1 equal to 0 means SPD; every other value, 1 through
                                    // 255, is shown as CAD.
                                    if (type == 0) {
                                        if (mDevice.getDeviceName().contains("")) {
                                            mTextViewDeviceName.setText(mDevice.getDeviceName().replace("", ""));
                                        }
                                        mTextViewProductName.setText("SPD | SENSOR");
                                    } else {
                                        if (mDevice.getDeviceName().contains("")) {
                                            mTextViewDeviceName.setText(mDevice.getDeviceName().replace("", ""));
                                        }
                                        mTextViewProductName.setText("CAD | SENSOR");
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Log.e(TAG, "onReadFailure: version");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.e(TAG, "onWriteFailure: version");
                if (bleDoneListener != null) {
                    bleDoneListener.done();
                }
            }
        });
    }

    /**
     * Turns cumulative crank counters into revolutions per minute. Event time is in 1/1024 s ticks
     * on a 16-bit counter that wraps at 65536. The result is 0 for a repeated sample, the first
     * sample, or a non-positive rate; otherwise it is truncated to whole rpm.
     */
    private int measureCadence(int crankRevolutions, int crankEventTime) {
        // The same event time means the sensor has no new crank event, so 0 is reported and the
        // stored sample is left as it was.
        if (mLastCrankEventTime == crankEventTime) {
            // no update
            return 0;
        }

        float cadence = 0;

        // Skipped on the first packet, when no previous revolution count exists.
        if (mLastCrankRevolutions >= 0) {
            float timeDiff;
            // A smaller time than before means the counter wrapped: last 65000 and now 500 gives
            // (65536 + 500 - 65000) / 1024, about 1.012 s.
            if (crankEventTime < mLastCrankEventTime) {
                // overflow
                timeDiff = (float) (65536 + crankEventTime - mLastCrankEventTime) / 1024;
            } else {
                timeDiff = (float) (crankEventTime - mLastCrankEventTime) / 1024;
            }

            int revDiff = crankRevolutions - mLastCrankRevolutions;
            // Example: last 100 revolutions at tick 1024, now 102 at tick 2048, gives timeDiff 1.0
            // s and cadence 60 × 2 / 1.0 = 120 rpm. The float divisor makes the result fractional
            // before truncation.
            cadence = 60 * revDiff / timeDiff;
            mLastCrankRevolutions = crankRevolutions;
            mLastCrankEventTime = crankEventTime;

            // A zero or negative revolution difference gives no positive rate, so control falls
            // through and returns 0 after storing the new sample.
            if (cadence > 0) {
                return (int) cadence;
            }
        }
        // Reached on the first sample and whenever the rate is not positive; the sample is stored
        // so the next packet has a baseline.
        mLastCrankRevolutions = crankRevolutions;
        mLastCrankEventTime = crankEventTime;
        return 0;
    }

    /**
     * Forwards to the six-argument BleManager write with the boolean flag set to true, unlike the
     * five-argument writes used elsewhere in this class.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_write,
                data,
                true,
                callback);
    }

    /**
     * Calls BluetoothGatt's hidden refresh method via reflection to clear Android's cached
     * services for the device. It returns false for a null gatt or when lookup or invocation
     * throws.
     */
    private boolean internalRefreshDeviceCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            // Looked up by name at run time because refresh is not part of the public
            // BluetoothGatt API; a missing method throws and falls into the catch.
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception ex) {
            Log.w(TAG, "An exception occurred while refreshing device", ex);
            Log.w(TAG, "gatt.refresh() method not found");
            return false;
        }
    }
}
