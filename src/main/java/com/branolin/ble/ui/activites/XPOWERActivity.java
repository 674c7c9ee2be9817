/*
 * Shows and configures one power-meter sensor over Bluetooth LE. The activity takes the Device
 * from the shared list by its index and fills the screen through a chain of exchanges on a vendor
 * characteristic. After that it subscribes to three notification streams for live power, cadence,
 * balance and offset, and polls RSSI every five seconds. Most exchanges write a short command,
 * then read the reply from the same characteristic and expect byte 0 to echo the command. Menus
 * and long presses send settings, run calibrations, push factory values fetched from a REST
 * server, or download firmware and hand it to the DFU service once the sensor reappears as
 * XPOWER-DFU. The flags isDfu, isStartDfu and isNewSdk, the url field and the DFU initiator carry
 * state between these callbacks, and onDestroy releases what onCreate and onResume set up.
 */
package com.branolin.ble.ui.activites;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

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
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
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
import com.branolin.ble.model.factory.Factory;
import com.branolin.ble.model.factory.FactoryResults;
import com.branolin.ble.model.firmware.Firmware;
import com.branolin.ble.model.firmware.Result;
import com.branolin.ble.service.DfuService;
import com.branolin.ble.ui.fragment.DeviceInfoFragment;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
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

import static com.branolin.ble.ByteUtils.bytes2ToInt;
import static com.branolin.ble.ByteUtils.intToByteArray;

/**
 * The BLE results live in views and a few fields rather than in a model. mDevice supplies the
 * BleDevice for every call, mVersionCode and isNewSdk feed upgradeFirmware, and the DFU fields
 * carry state from the download callback into the progress listener.
 */
public class XPOWERActivity extends BaseActivity {

    public final static String INTENT_DATA_DEVICE = "INTENT_DATA_DEVICE";
    /**
     * Extra key for the device's position in Data.getInstance().getDevices(). onCreate reads it
     * with getInt, so a bundle without this key yields Bundle's default of 0.
     */
    public final static String INTENT_DATA_DEVICE_INDEX = "INTENT_DATA_DEVICE_INDEX";

    private final static String TAG = "";

    /**
     * Tail of the Bluetooth base UUID. Putting 0000XXXX- in front of it turns a 16-bit assigned
     * number such as 180F into the full 128-bit UUID, which every BleManager call here takes as a
     * string.
     */
    public final static String BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB";
    /**
     * Standard Battery Service (0x180F). updateBattery reads from it directly, without writing a
     * command first.
     */
    private static final UUID BATTERY_SERVICE_UUID =
            UUID.fromString("0000180F-" + BASE_BLUETOOTH_UUID_POSTFIX);
    /**
     * Standard Battery Level characteristic (0x2A19). Its first byte is shown as a percentage.
     */
    private static final UUID BATTERY_WRITE_READ_UUID =
            UUID.fromString("00002A19-" + BASE_BLUETOOTH_UUID_POSTFIX);
    /**
     * Standard Cycling Power service (0x1818), the source of live power and crank data.
     */
    private static final UUID POWER_SERVICE_UUID =
            UUID.fromString("00001818-" + BASE_BLUETOOTH_UUID_POSTFIX);
    /**
     * Cycling Power Measurement characteristic (0x2A63). Its notifications are decoded by
     * mNotifyCallback into power, balance and cadence.
     */
    private static final UUID POWER_SERVICE_NOTIFY_UUID =
            UUID.fromString("00002A63-" + BASE_BLUETOOTH_UUID_POSTFIX);
    /**
     * Vendor service carrying the command protocol. Setting, calibration, version, DAC, SDK, type
     * and DFU-entry commands all go through it.
     */
    private static final UUID POWER_PRIVATE_SERVICE_UUID =
            UUID.fromString("A8541000-072B-8FB3-274B-3C570000F274");
    /**
     * One characteristic used both ways: commands are written to it, replies are read back from
     * it, and mSettingNotifyCallback subscribes to it. A read returns the reply left by the last
     * command, so two command-then-read pairs issued at once could read each other's replies. The
     * start-up steps avoid this by running one after another through BleDoneListener.
     */
    private static final UUID POWER_PRIVATE_WRITE_UUID =
            UUID.fromString("A8542000-072B-8FB3-274B-3C570000F274");
    /**
     * Second vendor service. It is only used for a subscription.
     */
    private static final UUID POWER_SETTINGS_PRIVATE_SERVICE_UUID =
            UUID.fromString("A8541001-072B-8FB3-274B-3C570000F274");
    /**
     * Its notifications are decoded by mOffsetNotifyCallback into the offset display.
     */
    private static final UUID POWER_SETTINGS_PRIVATE_WRITE_UUID =
            UUID.fromString("A8542102-072B-8FB3-274B-3C570000F274");


    /**
     * The views below are bound by ButterKnife in onCreate. They are written from the read chain,
     * the notification callbacks and initView.
     */
    @BindView(R.id.textView_device_name)
    TextView mTextViewDeviceName;

    @BindView(R.id.textView_status)
    TextView mTextViewStatus;

    @BindView(R.id.textView_battery)
    TextView mTextViewBattery;

    @BindView(R.id.textView_power)
    TextView mTextViewPower;

    @BindView(R.id.textView_balance)
    TextView mTextViewBalance;

    @BindView(R.id.textView_cadence)
    TextView mTextViewCadence;

    @BindView(R.id.textView_signal)
    TextView mTextViewSignal;

    @BindView(R.id.textView_offset)
    TextView mTextViewOffset;

    @BindView(R.id.textView_version)
    TextView mTextViewVersion;

    @BindView(R.id.textView_hardware_version)
    TextView mTextViewHardwareVersion;

    @BindView(R.id.textView_dac)
    TextView mTextViewDac;

    @BindView(R.id.textView_power_adjust)
    TextView mTextViewPowerAdjust;

    @BindView(R.id.textView_product_name)
    TextView mTextViewProductName;

    @BindView(R.id.textView_spider_type)
    TextView mTextViewSpiderType;

    /**
     * Made visible by initView for XPOWER_S. mTextViewSpiderType inside it is filled by
     * checkSpiderType.
     */
    @BindView(R.id.layout_spider_type)
    FrameLayout mLayoutSpiderType;

    @BindView(R.id.textView_right_side_type)
    TextView mTextViewRightSideType;

    /**
     * Made visible by initView for XPOWER_R and DUAL_XPOWER_R. Its text comes from
     * checkRightSideType.
     */
    @BindView(R.id.layout_right_side_type)
    FrameLayout mLayoutRightSideType;

    /**
     * Sensor picture. initView swaps its drawable for the two dual types, and a long press on it
     * opens the factory-settings dialog.
     */
    @BindView(R.id.imageView_solid)
    ImageView mImageViewSensor;

    /**
     * These cards are shown or hidden per device type in initView. The calibration and adjust
     * cards share their ids with the click targets layout_calibration and layout_adjust.
     */
    @BindView(R.id.layout_value)
    CardView mCardViewValue;

    @BindView(R.id.layout_balance)
    CardView mCardViewBalance;

    @BindView(R.id.layout_calibration)
    CardView mCardViewCalibration;

    @BindView(R.id.layout_adjust)
    CardView mCardViewAdjust;
    @BindView(R.id.imageView_signal)
    ImageView mImageViewSignal;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tl_1)
    SlidingTabLayout mSlidingTabLayout;

    @BindView(R.id.viewPager)
    ViewPager mViewPager;

    /**
     * Its click opens showPairDialog to send the right sensor's ID.
     */
    @BindView(R.id.layout_pair)
    CardView mCardViewPair;

    @BindView(R.id.imageView_battery)
    ImageView mImageViewBattery;

    /**
     * Hidden for DUAL_XPOWER_R and XPOWER_GREEN together with the adjust card.
     */
    @BindView(R.id.layout_adjust_value)
    FrameLayout mLayoutAdjustValue;
    /**
     * Device shown on this screen, looked up by index in the shared Data list. Every BLE call uses
     * mDevice.getBleDevice(), and so does onDestroy.
     */
    private Device mDevice;


    /**
     * Firmware version read by getVersion, 0 until a valid 0x3C reply arrives. upgradeFirmware
     * offers any server build whose versionCode is greater than this value, so while it is 0 every
     * positive server version counts as newer.
     */
    private int mVersionCode =0;
    private ThinDownloadManager mDownloadManager;
    /**
     * Local path of the downloaded package. It is kept so that onError in the DFU listener can
     * hand the same file to a second attempt.
     */
    private String mDfuZipFilePath;
    /**
     * Set once the firmware download completes, before the sensor is told to reboot. While it is
     * true, onEvent does not close the screen on disconnect, because losing the connection is part
     * of the upgrade path.
     */
    private boolean isDfu = false;
    private DfuServiceController mDfuServiceController;
    /**
     * Set when the DFU service is started. onScanFinished checks it to decide whether to scan
     * again.
     */
    boolean isStartDfu = false;
    /**
     * Chooses between the new-SDK and old-SDK firmware builds for XPOWER and the two dual types.
     * checkSdk sets it from the device's reply, a failed 0x3A write clears it, and the upgrade
     * long-press menu overrides it.
     */
    private boolean isNewSdk = true;
    /**
     * Created while the activity is constructed on the main thread, so anything posted here runs
     * on the UI thread. Results from BLE, the timer and HTTP reach the views through it.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer;
    /**
     * Runs on the Timer's own thread and only posts the RSSI read to mHandler; mRssiCallback shows
     * the result. A TimerTask can be scheduled only once, which matches the single schedule call
     * in onCreate.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().readRssi(mDevice.getBleDevice(),mRssiCallback);
                }
            });
        }
    };
    /**
     * Kept after the first DFU start so that onError can restart with identical settings.
     */
    private DfuServiceInitiator mDfuServiceInitiator;
    /**
     * Download URL chosen in upgradeFirmware's HTTP callback. It is read later, in the confirm
     * dialog's click handler, which runs in a different callback.
     */
    String url = "";


    /**
     * Binds views and resolves the device from the extras. It then either treats the device as one
     * advertising in DFU mode or starts the read chain on a background thread. The pager and tabs
     * are set up in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xpower);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The index extra selects the entry in the shared device list. The activity relies on that
        // list still holding the device when the screen opens.
        if (getIntent().getExtras() != null) {
            mDevice = Data.getInstance().getDevices().get(getIntent().getExtras().getInt(INTENT_DATA_DEVICE_INDEX));
        } else {
            finish();
        }

        // Both helpers are created once here. mHttpClient serves the factory lookup, while
        // upgradeFirmware builds its own OkHttpClient for each check.
        mHttpClient = new OkHttpClient();
        // Creates a new ThinDownloadManager
        mDownloadManager = new ThinDownloadManager();
        //Timer
        mTimer = new Timer();

        // initView runs before the DFU-name check, so the name, status and type-specific layout
        // are shown even for a device in DFU mode.
        initView();
        // A device advertising as XPOWER-DFU is removed from the shared list and disconnected, and
        // only the this_is_dfu_mode message is shown. The read chain and the RSSI timer are not
        // started for it.
        if (mDevice.getDeviceName().equals("XPOWER-DFU")){
            Data.getInstance().getDevices().remove(mDevice);
            BleManager.getInstance().disconnect(mDevice.getBleDevice());
            showConfirmMessage(R.string.this_is_dfu_mode, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                }
            });
        }else {
            // This loading dialog is dismissed either by the XPOWER_GREEN branch or after the
            // third notification request. Every chain step calls done on success and on failure,
            // so the end is always reached.
            showLoadingMessage(R.string.loading);
            // Runs off the UI thread so the chain's start and the later sleeps do not block it.
            // Any view work inside is posted back through mHandler.
            new Thread() {
                @Override
                public void run() {
                    // XPOWER_GREEN skips every vendor-service query and notification. Returning
                    // here also skips the RSSI timer scheduled at the end of this run method.
                    if (mDevice.getType() == Device.TYPE.XPOWER_GREEN) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                            }
                        });
                        return;
                    }

                    // When the shared Data flag is set, the single byte 1 is written to the
                    // command characteristic. The upgrade path writes the same byte before
                    // scanning for XPOWER-DFU. The result is ignored, and the chain below still
                    // starts.
                    if (Data.getInstance().isForceDfu()) {
                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(),
                                POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{1}, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                    }

                    // Start-up chain, strictly in order: spider type, right-side type, power
                    // adjust, battery, version, DAC, SDK check, then notifications. Each step
                    // calls done whether its exchange succeeds or fails, so a failing step only
                    // leaves its own view unchanged and the chain goes on. checkSdk is the step
                    // that sets isNewSdk and the hardware-version label.
                    checkSpiderType(new BleDoneListener() {
                        @Override
                        public void done() {
                            //RightSideType
                            checkRightSideType(new BleDoneListener() {
                                @Override
                                public void done() {
                                    //Adjust
                                    updateAdjust(new BleDoneListener() {
                                        @Override
                                        public void done() {
                                            //Battery
                                            updateBattery(new BleDoneListener() {
                                                @Override
                                                public void done() {
                                                    //Version
                                                    getVersion(new BleDoneListener() {
                                                        @Override
                                                        public void done() {
                                                            //Dac
                                                            getDac(new BleDoneListener() {
                                                                @Override
                                                                public void done() {
                                                                    //SDK
                                                                    checkSdk(new BleDoneListener() {
                                                                        @Override
                                                                        public void done() {
                                                                            // A new thread is used so the 500 ms sleeps between
                                                                            // subscriptions do not hold whatever thread
                                                                            // delivered checkSdk's result.
                                                                            new Thread() {
                                                                                @Override
                                                                                public void run() {
                                                                                    //Notify
                                                                                    try {
                                                                                        BleManager.getInstance().notify(
                                                                                                mDevice.getBleDevice(),
                                                                                                POWER_SERVICE_UUID.toString(),
                                                                                                POWER_SERVICE_NOTIFY_UUID.toString(),
                                                                                                mNotifyCallback);
                                                                                        // Pause between subscriptions so each notify request
                                                                                        // is issued after the previous one has had time to
                                                                                        // complete. Android handles GATT operations on one
                                                                                        // connection one at a time.
                                                                                        Thread.sleep(500);
                                                                                        BleManager.getInstance().notify(
                                                                                                mDevice.getBleDevice(),
                                                                                                POWER_PRIVATE_SERVICE_UUID.toString(),
                                                                                                POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                mSettingNotifyCallback);

                                                                                        Thread.sleep(500);

                                                                                        BleManager.getInstance().notify(
                                                                                                mDevice.getBleDevice(),
                                                                                                POWER_SETTINGS_PRIVATE_SERVICE_UUID.toString(),
                                                                                                POWER_SETTINGS_PRIVATE_WRITE_UUID.toString(),
                                                                                                mOffsetNotifyCallback);
                                                                                        // The dialog is dismissed once the third
                                                                                        // subscription has been requested, not when it is
                                                                                        // confirmed. onNotifySuccess and onNotifyFailure do
                                                                                        // nothing in all three callbacks.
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
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // RSSI polling starts at once (delay 0) and repeats every 5000 ms. It is
                    // scheduled right after the chain is started, not after it ends, because
                    // checkSpiderType returns immediately and the chain continues in callbacks.
                    mTimer.schedule(mTimerTask, 0, 5000);

                }
            }.start();

        }


        // Two-page pager. The tab titles below are in the same order as MyAdapter's fragments:
        // left first, then right.
        MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(myAdapter);

        mSlidingTabLayout.setViewPager(mViewPager, new String[]{"LEFT SENSOR", "RIGHT SENSOR"});

    }

    /**
     * Fills the header and sets which cards are visible for the device type. The values themselves
     * arrive later from the read chain and the notifications.
     */
    private void initView() {
        mTextViewDeviceName.setText(mDevice.getDeviceName());
        if (mDevice.isConnect()) {
            mTextViewStatus.setText(R.string.connected);
        } else {
            mTextViewStatus.setText(R.string.disconnected);
        }

        mTextViewProductName.setText(mDevice.getProductName());

        // Per type: XPOWER and XPOWER_S_GEN2 keep the inflated layout; XPOWER_R shows the
        // right-side field; XPOWER_S shows the spider field. DUAL_XPOWER_L swaps the picture and
        // shows balance; DUAL_XPOWER_R swaps the picture, shows the right-side field and hides the
        // value card, adjust card and adjust value. XPOWER_GREEN fixes hardware 1.0 and hides
        // value, adjust, calibration and adjust value.
        switch (mDevice.getType()) {
            case XPOWER:
                break;
            case XPOWER_R:
                mLayoutRightSideType.setVisibility(View.VISIBLE);
                break;
            case XPOWER_S:
                mLayoutSpiderType.setVisibility(View.VISIBLE);
                break;
            case DUAL_XPOWER_L:
                mImageViewSensor.setImageResource(R.drawable.ic_2xpower_left_solid);
                mCardViewBalance.setVisibility(View.VISIBLE);
                break;
            case DUAL_XPOWER_R:
                mImageViewSensor.setImageResource(R.drawable.ic_2xpower_right_solid);
                mCardViewValue.setVisibility(View.GONE);
                mCardViewAdjust.setVisibility(View.GONE);
                mLayoutAdjustValue.setVisibility(View.GONE);
                mLayoutRightSideType.setVisibility(View.VISIBLE);
                break;
            case XPOWER_S_GEN2:
                break;
            case XPOWER_GREEN:
                // Set here because checkSdk, which otherwise writes 1.1 or 1.2, is never reached
                // for XPOWER_GREEN.
                mTextViewHardwareVersion.setText("1.0");
                mCardViewValue.setVisibility(View.GONE);
                mCardViewAdjust.setVisibility(View.GONE);
                mCardViewCalibration.setVisibility(View.GONE);
                mLayoutAdjustValue.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * EventBus subscriber registered in onCreate; only DEVICE_ON_DISCONNECTED is handled. finish
     * and the toast are posted to mHandler because EventBus's default thread mode delivers on the
     * poster's thread.
     */
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        if (event.getACTION() != null) {
            switch (event.getACTION()) {
                case DEVICE_ON_DISCONNECTED:
                    // Skipped during an upgrade. The reboot into DFU mode drops the connection,
                    // and finishing here would unregister the DFU progress listener in onDestroy.
                    if (!isDfu) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(XPOWERActivity.this, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    break;
            }
        }

    }


    /**
     * Registers the DFU progress listener on every resume. It is unregistered only in onDestroy,
     * so DFU events keep reaching it while the activity is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    /**
     * Releases what onCreate and onResume set up: the EventBus subscription, the DFU listener, the
     * RSSI timer and the three notification subscriptions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Cancelling the Timer stops further RSSI tasks. A read already posted to mHandler still
        // runs.
        mTimer.cancel();
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_SERVICE_UUID.toString(), POWER_SERVICE_NOTIFY_UUID.toString());
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString(), POWER_PRIVATE_WRITE_UUID.toString());
        BleManager.getInstance().stopNotify(mDevice.getBleDevice(), POWER_SETTINGS_PRIVATE_SERVICE_UUID.toString(), POWER_SETTINGS_PRIVATE_WRITE_UUID.toString());

    }

    /**
     * The toolbar's up arrow closes this screen. The item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single click handler for the setting cards. Each id maps to one action, and layout_more
     * opens a list of low-level commands.
     */
    @OnClick({R.id.layout_set_ble, R.id.layout_upgrade, R.id.layout_adjust, R.id.layout_calibration, R.id.layout_pair
    , R.id.layout_more})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_set_ble:
                showSetBleDialog();
                break;
            case R.id.layout_upgrade:
                upgradeFirmware(false, null);
                break;
            case R.id.layout_adjust:
                showAdjustDialog();
                break;
            case R.id.layout_calibration:
                calibration();
                break;
            case R.id.layout_pair:
                showPairDialog();
                break;

            // List positions map to the cases below: 0 changes the ID, 1 and 2 set spider type 0
            // and 1, 3 and 4 set right-side type 0 and 1.
            case R.id.layout_more:
                new MaterialDialog.Builder(this)
                        .content(R.string.more)
                        .items(new String[]{"Change ID", "Change Spider Type 0", "Change Spider Type 1", "Change Right Side Type 0"
                                , "Change Right Side Type 1"})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
                                switch (position) {
                                    case 0:
                                        // Change ID opens a numeric dialog and sends its value
                                        // with command 0x40. Empty input, or a number outside int
                                        // range, stops at the failure toast before any write.
                                        new MaterialDialog.Builder(XPOWERActivity.this)
                                                .title("")
                                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                                .input("", "", new MaterialDialog.InputCallback() {
                                                    @Override
                                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                                        byte[] bytes;
                                                        try {
                                                            bytes = intToByteArray(Integer.parseInt(String.valueOf(input)));
                                                        } catch (NumberFormatException e) {
                                                            Toast.makeText(XPOWERActivity.this, "CHANGE ID FAILURE", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        // Logs the converted bytes in hex, so the exact
                                                        // frame that follows can be checked in logcat.
                                                        Log.e(TAG, "onInput: " + ByteUtils.byte2hex(bytes));

                                                        // The frame is 0x40 followed by index 1 and then
                                                        // index 0 of intToByteArray's result. showPairDialog
                                                        // and the factory ID writes use the same framing.
                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x40, bytes[1], bytes[0]}, new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                        Toast.makeText(XPOWERActivity.this, "CHANGE ID SUCCESS", Toast.LENGTH_SHORT).show();
                                                                        // After a successful ID write, a second command,
                                                                        // 0x02, is sent 500 ms later and its result is
                                                                        // ignored. showSetBleDialog sends the same 0x02 byte
                                                                        // after a setting, but without the delay.
                                                                        mHandler.postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                        , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x02}, new BleWriteCallback() {
                                                                                            @Override
                                                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onWriteFailure(BleException exception) {

                                                                                            }
                                                                                        });
                                                                            }
                                                                        }, 500);
                                                                    }

                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        Toast.makeText(XPOWERActivity.this, "CHANGE ID FAILURE", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                    }
                                                }).show();
                                        break;
                                    // After a successful write, checkSpiderType reads the value
                                    // again into mTextViewSpiderType; the listener passed to it
                                    // does nothing.
                                    case 1:
                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{}, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                                        //checkSpiderType
                                                        checkSpiderType(new BleDoneListener() {
                                                            @Override
                                                            public void done() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        break;
                                    case 2:
                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{}, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                                        //checkSpiderType
                                                        checkSpiderType(new BleDoneListener() {
                                                            @Override
                                                            public void done() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        break;
                                    // Cases 3 and 4 send 0x80 followed by 0 or 1, the value named
                                    // in the menu, then read it back with checkRightSideType.
                                    case 3:
                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{(byte) 0x80, 0}, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                                        //getRightSideType
                                                        checkRightSideType(new BleDoneListener() {
                                                            @Override
                                                            public void done() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        break;

                                    case 4:
                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{(byte) 0x80, 1}, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                                        //getRightSideType
                                                        checkRightSideType(new BleDoneListener() {
                                                            @Override
                                                            public void done() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        break;
                                }
                            }
                        }).build().show();
                break;
        }
    }

    /**
     * Long presses open tools not reached by clicks: a forced firmware choice, DAC calibration,
     * and factory settings. Returning true consumes the long press, so the same view's click
     * handler does not also fire.
     */
    @OnLongClick({R.id.layout_upgrade, R.id.layout_calibration, R.id.imageView_solid})
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.layout_upgrade:
                new MaterialDialog.Builder(this)
                        .content(R.string.select_lr)
                        .items(new String[]{"XPOWER-OLD", "XPOWER", "XPOWER-R", "", "","XPOWER-S","XPOWER-S GEN2"})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Position 0 picks the old-SDK XPOWER build; every other position
                                // sets isNewSdk to true before calling upgradeFirmware. Positions
                                // 3 and 4 select the dual left and right types. force is true, so
                                // no version comparison is made.
                                switch (position) {
                                    case 0:
                                        isNewSdk = false;
                                        upgradeFirmware(true, Device.TYPE.XPOWER);
                                        break;
                                    case 1:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.XPOWER);
                                        break;
                                    case 2:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.XPOWER_R);
                                        break;
                                    case 3:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.DUAL_XPOWER_L);
                                        break;
                                    case 4:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.DUAL_XPOWER_R);
                                        break;
                                    case 5:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.XPOWER_S);
                                        break;
                                    case 6:
                                        isNewSdk = true;
                                        upgradeFirmware(true, Device.TYPE.XPOWER_S_GEN2);
                                        break;
                                }
                            }
                        }).build().show();
                break;
            case R.id.layout_calibration:
                new MaterialDialog.Builder(this)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only the confirmed dialog starts DAC calibration with command
                                // 0x05. A plain click on the same card runs calibration with
                                // command 0x08 instead.
                                dacCalibration();
                            }
                        })
                        .show();
                break;
            case R.id.imageView_solid:
                // Factory-settings dialog. OK asks for an ID and pushes the server's stored
                // factory values to the sensor, the neutral button reads the sensor's current
                // factory values and shows them as JSON, and Cancel does nothing.
                new MaterialDialog.Builder(this)
                        .title("Warning! ")
                        .content("This is Factory Settings")
                        .negativeText(android.R.string.cancel)
                        .positiveText(android.R.string.ok)
                        .neutralText(R.string.get_info)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                                // The input callback is empty. The value is read from the dialog's
                                // EditText in the positive-button handler instead.
                                new MaterialDialog.Builder(XPOWERActivity.this)
                                        .input("input the ANT+ id", "", new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog dialog, CharSequence input) {

                                            }
                                        })
                                        .inputType(InputType.TYPE_CLASS_NUMBER).negativeText(android.R.string.cancel)
                                        .positiveText(android.R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The loading dialog is shown before parsing, so
                                                // each exit below dismisses it: bad input, HTTP
                                                // failure, a missing record, and every write result.
                                                showLoadingMessage(R.string.setting_ing);
                                                String id = dialog.getInputEditText().getText().toString();

                                                // Builds the REST filter where={"id":N}. Input 1234
                                                // gives the JSON {"id":1234}, which Uri.encode turns
                                                // into %7B%22id%22%3A1234%7D so that braces, quotes
                                                // and colon survive in the query string.
                                                HashMap<String, Integer> map = new HashMap<>();
                                                try {
                                                    map.put("id", Integer.parseInt(id));
                                                } catch (NumberFormatException e) {
                                                    dismissDialog();
                                                    showConfirmMessage("failure");
                                                    return;
                                                }
                                                String json = new Gson().toJson(map);
                                                json = Uri.encode(json);

                                                // Queries the Factory class on the server whose base
                                                // URL is stored under KEY_SERVER_URL in preferences,
                                                // falling back to the built-in base. Both REST
                                                // identification headers are sent.
                                                Request request = new Request.Builder()
                                                        .addHeader("X-Parse-Application-Id", "")
                                                        .addHeader("X-Parse-REST-API-Key", "")
                                                        .url(mPreferences.getString(PreferenceHelper.KEY_SERVER_URL, "https://api.example/1/") + "classes/Factory?where=" + json)
                                                        .build();

                                                // OkHttp runs these callbacks on a background
                                                // thread. The failure message is posted to mHandler
                                                // so it opens on the UI thread.
                                                mHttpClient.newCall(request).enqueue(new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {
                                                        dismissDialog();
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showConfirmMessage("failure");
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {

                                                        // Only the first matching record is used. An absent
                                                        // or empty results list is routed to onFailure, so
                                                        // the user sees the same failure message as for a
                                                        // network error.
                                                        FactoryResults factoryResults = new Gson().fromJson(response.body().string(), FactoryResults.class);
                                                        if (factoryResults.getResults() == null || factoryResults.getResults().isEmpty()) {
                                                            onFailure(call, new IOException("no factory record"));
                                                            return;
                                                        }
                                                        Factory factory = factoryResults.getResults().get(0);

                                                        //setting
                                                        byte[] bytesId = intToByteArray(factory.getId());
                                                        byte[] bytesDac = intToByteArray(factory.getDac());
                                                        byte[] bytesLowTemp = intToByteArray(factory.getLowTemp());
                                                        byte[] bytesLowTempCoefficient = intToByteArray(factory.getLowTempCoefficient());
                                                        byte[] bytesHighTemp = intToByteArray(factory.getHighTemp());
                                                        byte[] bytesHighTempCoefficient = intToByteArray(factory.getHighTempCoefficient());
                                                        byte[] bytesMiddleTemp = intToByteArray(factory.getMiddleTemp());
                                                        byte[] bytesCoefficient = intToByteArray(factory.getCoefficient());
                                                        byte[] bytesAdjust = intToByteArray(factory.getFactoryAdjust());
                                                        byte[] bytesBackCoefficient = intToByteArray(factory.getBackCoefficient());

                                                        // Write order: ID (0x40) twice, DAC (0x44), low
                                                        // temperature with its coefficient (0x42), high
                                                        // temperature with its coefficient (0x43), middle
                                                        // temperature (0x45), coefficient (0x41), adjust
                                                        // (0x46), back coefficient (0x48). Each value is
                                                        // sent as index 1 then index 0, so the 0x42 and 0x43
                                                        // frames are five bytes long. Each write starts only
                                                        // from the previous one's success callback, and any
                                                        // failure ends the chain with the failure message.
                                                        Log.e(TAG, "adjust: " + ByteUtils.byte2hex(bytesAdjust));
                                                        //id
                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x40, bytesId[1], bytesId[0]}, new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                        try {
                                                                            // A 500 ms pause before the ID is written a second
                                                                            // time; the later steps wait only 50 ms. The sleep
                                                                            // blocks the thread that delivered this write
                                                                            // callback.
                                                                            Thread.sleep(500);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        //id again
                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x40, bytesId[1], bytesId[0]}, new BleWriteCallback() {
                                                                                    @Override
                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                        try {
                                                                                            Thread.sleep(50);
                                                                                        } catch (InterruptedException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                        //dac
                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x44, bytesDac[1], bytesDac[0]}, new BleWriteCallback() {
                                                                                                    @Override
                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                        try {
                                                                                                            // The same 50 ms spacing comes before every later
                                                                                                            // frame, so the writes reach the one characteristic
                                                                                                            // one after another.
                                                                                                            Thread.sleep(50);
                                                                                                        } catch (InterruptedException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                        //LowTemp
                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                new byte[]{0x42, bytesLowTemp[1], bytesLowTemp[0]
                                                                                                                        , bytesLowTempCoefficient[1], bytesLowTempCoefficient[0]}, new BleWriteCallback() {
                                                                                                                    @Override
                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                        try {
                                                                                                                            Thread.sleep(50);
                                                                                                                        } catch (InterruptedException e) {
                                                                                                                            e.printStackTrace();
                                                                                                                        }
                                                                                                                        //highTemp
                                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                                new byte[]{0x43, bytesHighTemp[1], bytesHighTemp[0]
                                                                                                                                        , bytesHighTempCoefficient[1], bytesHighTempCoefficient[0]}, new BleWriteCallback() {
                                                                                                                                    @Override
                                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                                        try {
                                                                                                                                            Thread.sleep(50);
                                                                                                                                        } catch (InterruptedException e) {
                                                                                                                                            e.printStackTrace();
                                                                                                                                        }
                                                                                                                                        //MiddleTemp
                                                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                                                new byte[]{0x45, bytesMiddleTemp[1], bytesMiddleTemp[0]}, new BleWriteCallback() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                                                        try {
                                                                                                                                                            Thread.sleep(50);
                                                                                                                                                        } catch (InterruptedException e) {
                                                                                                                                                            e.printStackTrace();
                                                                                                                                                        }
                                                                                                                                                        //Coefficient
                                                                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                                                                new byte[]{0x41, bytesCoefficient[1], bytesCoefficient[0]}, new BleWriteCallback() {
                                                                                                                                                                    @Override
                                                                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                                                                        try {
                                                                                                                                                                            Thread.sleep(50);
                                                                                                                                                                        } catch (InterruptedException e) {
                                                                                                                                                                            e.printStackTrace();
                                                                                                                                                                        }
                                                                                                                                                                        //Adjust
                                                                                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                                                                                new byte[]{0x46, bytesAdjust[1], bytesAdjust[0]}, new BleWriteCallback() {
                                                                                                                                                                                    @Override
                                                                                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                                                                                        try {
                                                                                                                                                                                            Thread.sleep(50);
                                                                                                                                                                                        } catch (InterruptedException e) {
                                                                                                                                                                                            e.printStackTrace();
                                                                                                                                                                                        }
                                                                                                                                                                                        //BackCoefficient
                                                                                                                                                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                                                                                                                                , POWER_PRIVATE_WRITE_UUID.toString(),
                                                                                                                                                                                                new byte[]{0x48, bytesBackCoefficient[1], bytesBackCoefficient[0]}, new BleWriteCallback() {
                                                                                                                                                                                                    @Override
                                                                                                                                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                                                                                                                                        // Only this last write's success reports success, so
                                                                                                                                                                                                        // the message means all nine writes were accepted.
                                                                                                                                                                                                        dismissDialog();
                                                                                                                                                                                                        showConfirmMessage(R.string.setting_success);
                                                                                                                                                                                                    }

                                                                                                                                                                                                    @Override
                                                                                                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                                                                                                        dismissDialog();
                                                                                                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                                                                                                    }
                                                                                                                                                                                                });
                                                                                                                                                                                    }

                                                                                                                                                                                    @Override
                                                                                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                                                                                        dismissDialog();
                                                                                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                                                                                    }
                                                                                                                                                                                });
                                                                                                                                                                    }

                                                                                                                                                                    @Override
                                                                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                                                                        dismissDialog();
                                                                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                                                                    }
                                                                                                                                                                });
                                                                                                                                                    }

                                                                                                                                                    @Override
                                                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                                                        dismissDialog();
                                                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                                                    }
                                                                                                                                                });
                                                                                                                                    }

                                                                                                                                    @Override
                                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                                        dismissDialog();
                                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                                    }
                                                                                                                                });
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                                        dismissDialog();
                                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                                    }
                                                                                                                });
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onWriteFailure(BleException exception) {
                                                                                                        dismissDialog();
                                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                                    }
                                                                                                });
                                                                                    }

                                                                                    @Override
                                                                                    public void onWriteFailure(BleException exception) {
                                                                                        dismissDialog();
                                                                                        showConfirmMessage(R.string.setting_failure);
                                                                                    }
                                                                                });

                                                                    }

                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        dismissDialog();
                                                                        showConfirmMessage(R.string.setting_failure);
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        }).build().show();

                            }

                        })
                          .onNeutral(new MaterialDialog.SingleButtonCallback() {
                              // Get info sends command 0x39 and reads the first block of factory
                              // values, then sends 0x3F and reads the rest. Both blocks are merged
                              // into mFactory and shown as JSON through showEdit.
                              @Override
                              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                  BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                          , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x39}, new BleWriteCallback() {
                                              @Override
                                              public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                  // The loading dialog appears only after 0x39 is
                                                  // accepted. A failed 0x39 or 0x3F write shows
                                                  // nothing to the user.
                                                  showLoadingMessage(R.string.loading);
                                                  BleManager.getInstance().read(mDevice.getBleDevice()
                                                          , POWER_PRIVATE_SERVICE_UUID.toString()
                                                          , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                                              @Override
                                                              public void onReadSuccess(byte[] data) {
                                                                  // Layout of the first reply, with byte 0 as the
                                                                  // echo: id 1-2, coefficient 3-4, low temperature
                                                                  // 5-6, its coefficient 7-8, high temperature 9-10,
                                                                  // its coefficient 11-12, DAC 13 alone, ADC 14-15,
                                                                  // zero temperature 16-17, middle temperature 18-19.
                                                                  // A reply shorter than 20 bytes throws before
                                                                  // mFactory is built.
                                                                  int id = bytes2ToInt(new byte[]{data[1], data[2]});
                                                                  int coefficient = bytes2ToInt(new byte[]{data[3], data[4]});
                                                                  int lowTemp = bytes2ToInt(new byte[]{data[5], data[6]});
                                                                  int lowTempCoefficient = bytes2ToInt(new byte[]{data[7], data[8]});
                                                                  int highTemp = bytes2ToInt(new byte[]{data[9], data[10]});
                                                                  int highTempCoefficient = bytes2ToInt(new byte[]{data[11], data[12]});
                                                                  // DAC is a single unsigned byte, so 0xC8 reads as
                                                                  // 200 rather than -56.
                                                                  int dac = data[13] & 0xFF;
                                                                  int adc = bytes2ToInt(new byte[]{data[14], data[15]});
                                                                  int zeroTemp = bytes2ToInt(new byte[]{data[16], data[17]});
                                                                  int middleTemp = bytes2ToInt(new byte[]{data[18], data[19]});

                                                                  // Kept in a field because the second read's callback
                                                                  // completes it. Each request replaces any earlier
                                                                  // Factory.
                                                                  mFactory = new Factory();
                                                                  mFactory.setId(id);
                                                                  mFactory.setCoefficient(coefficient);
                                                                  mFactory.setHighTemp(highTemp);
                                                                  mFactory.setHighTempCoefficient(highTempCoefficient);
                                                                  mFactory.setLowTemp(lowTemp);
                                                                  mFactory.setLowTempCoefficient(lowTempCoefficient);
                                                                  mFactory.setDac(dac);
                                                                  mFactory.setAdc(adc);
                                                                  mFactory.setZeroTemp(zeroTemp);
                                                                  mFactory.setMiddleTemp(middleTemp);

                                                                  //2nd
                                                                  BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                          , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x3F}, new BleWriteCallback() {
                                                                              @Override
                                                                              public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                  BleManager.getInstance().read(mDevice.getBleDevice()
                                                                                          , POWER_PRIVATE_SERVICE_UUID.toString()
                                                                                          , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                                                                              @Override
                                                                                              public void onReadSuccess(byte[] data) {
                                                                                                  Log.e(TAG, "onReadSuccess: " + ByteUtils.byte2hex(data));
                                                                                                  dismissDialog();
                                                                                                  // Second reply: adjust is byte 1, read as unsigned,
                                                                                                  // and back coefficient is bytes 3-4. The save-enable
                                                                                                  // byte 2 is not put into mFactory.
                                                                                                  int adjust = data[1] & 0xFF;
                                                                                                  byte saveEnable = data[2];
                                                                                                  int backCoefficient = bytes2ToInt(new byte[]{data[3], data[4]});

                                                                                                  mFactory.setFactoryAdjust(adjust);
                                                                                                  mFactory.setBackCoefficient(backCoefficient);
                                                                                                  Gson gson = new Gson();
                                                                                                  String json = gson.toJson(mFactory);

                                                                                                  // The JSON of every mFactory field, including ADC
                                                                                                  // and zero temperature from the first block, is
                                                                                                  // handed to showEdit.
                                                                                                  showEdit(json);
                                                                                              }

                                                                                              @Override
                                                                                              public void onReadFailure(BleException exception) {
                                                                                                  dismissDialog();

                                                                                              }
                                                                                          });
                                                                              }

                                                                              @Override
                                                                              public void onWriteFailure(BleException exception) {

                                                                              }
                                                                          });

                                                              }

                                                              @Override
                                                              public void onReadFailure(BleException exception) {
                                                                  dismissDialog();
                                                              }
                                                          });
                                              }

                                              @Override
                                              public void onWriteFailure(BleException exception) {

                                              }
                                          });
                              }
                          })

                          .show();
                break;
        }

        // The long press is always consumed, including for ids without a case.
        return true;
    }


    /**
     * Factory values assembled by the two-part read under the neutral button. Only that path
     * assigns this field.
     */
    private Factory mFactory;
    /**
     * Created in onCreate and used for the factory lookup.
     */
    private OkHttpClient mHttpClient;

    /**
     * Starts calibration with command 0x08, waits five seconds on a new thread, then asks for the
     * result with 0x38 and reads it. dacCalibration follows the same pattern with a different
     * start command.
     */
    private void calibration() {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x08}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // The calibrating dialog appears only once 0x08 is accepted. A rejected
                        // write only shows a toast.
                        showLoadingMessage(R.string.calibrating);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // A fixed five-second wait, followed by a single result query.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //read
                                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                        , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x38}, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                BleManager.getInstance().read(mDevice.getBleDevice()
                                                        , POWER_PRIVATE_SERVICE_UUID.toString()
                                                        , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.e(TAG, "calibration: " + ByteUtils.byte2hex(data));
                                                                // The reply must echo 0x38 in byte 0. Byte 1 equal
                                                                // to 1 means success and any other value means
                                                                // failure. A reply with a different first byte, or a
                                                                // failed read, leaves the calibrating dialog open.
                                                                if ((data[0] & 0xFF) == 0x38) {

                                                                    if ((data[1] & 0xFF) == 0x01) {
                                                                        mHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dismissDialog();
                                                                                showConfirmMessage(R.string.calibration_success);
                                                                            }
                                                                        });

                                                                    } else {
                                                                        mHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dismissDialog();
                                                                                showConfirmMessage(R.string.calibration_failure);
                                                                            }
                                                                        });

                                                                    }
                                                                }

                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                // Only logged; the user sees no message for this
                                                                // case.
                                                                Log.e(TAG, "onReadFailure: read calibration");
                                                            }
                                                        });

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });

                            }
                        }.start();


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Toast.makeText(XPOWERActivity.this, "", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * DAC calibration works like calibration, except that the start command is 0x05 and a success
     * also reruns getDac so mTextViewDac shows the new value.
     */
    private void dacCalibration() {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x05}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        showLoadingMessage(R.string.calibrating);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //read
                                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                        , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x38}, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                BleManager.getInstance().read(mDevice.getBleDevice()
                                                        , POWER_PRIVATE_SERVICE_UUID.toString()
                                                        , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.e(TAG, "calibration: " + ByteUtils.byte2hex(data));
                                                                if ((data[0] & 0xFF) == 0x38) {

                                                                    if ((data[1] & 0xFF) == 0x01) {
                                                                        mHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dismissDialog();
                                                                                showConfirmMessage(R.string.calibration_success);
                                                                                // Refreshes the DAC display. An empty listener is
                                                                                // enough because nothing follows it.
                                                                                getDac(new BleDoneListener() {
                                                                                    @Override
                                                                                    public void done() {

                                                                                    }
                                                                                });
                                                                            }
                                                                        });

                                                                    } else {
                                                                        mHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dismissDialog();
                                                                                showConfirmMessage(R.string.calibration_failure);
                                                                            }
                                                                        });

                                                                    }
                                                                }

                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                Log.e(TAG, "onReadFailure: read calibration");
                                                            }
                                                        });

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });

                            }
                        }.start();


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Toast.makeText(XPOWERActivity.this, "", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * cadence
     */
    private int mLastCrankEventTime = -1;
    /**
     * Previous crank revolution count and event time, kept between notifications by
     * measureCadence. The value -1 marks that no sample has been seen yet.
     */
    private int mLastCrankRevolutions = -1;
    /**
     * Latest decoded power and cadence. They are written in the notification callback and shown by
     * a Runnable posted to mHandler.
     */
    int mPower = 0;
    int mCadence = 0;
    /**
     * Decodes Cycling Power Measurement notifications. Bytes 2-3 give power and byte 4 gives pedal
     * balance. The crank revolution and event-time pair is located by packet length alone, not by
     * the flags in bytes 0-1.
     */
    private BleNotifyCallback mNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {

        }

        @Override
        public void onNotifyFailure(BleException exception) {
        }

        @Override
        public void onCharacteristicChanged(final byte[] data) {
            Log.e(TAG, "onCharacteristicChanged: " + ByteUtils.byte2hex(data));
            // Packets of three bytes or fewer keep the previous power value.
            if (data.length > 3) {
                mPower = bytes2ToInt(new byte[]{data[2], data[3]});
            }
            // Packets longer than 10 bytes take revolutions from 7-8 and time from 9-10. Packets
            // of 9 or 10 bytes take them from 5-6 and 7-8. Shorter packets leave the cadence as it
            // was.
            if (data.length > 10) {
                int rev = bytes2ToInt(new byte[]{data[7], data[8]});
                int time = bytes2ToInt(new byte[]{data[9], data[10]});
                mCadence = measureCadence(rev, time);
            } else if (data.length > 8) {
                int rev = bytes2ToInt(new byte[]{data[5], data[6]});
                int time = bytes2ToInt(new byte[]{data[7], data[8]});
                mCadence = measureCadence(rev, time);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (data.length > 4) {
                        // Only packets longer than 4 bytes update balance. Byte 4 is halved for
                        // the left share and the right share is the rest of 100: 0x64 (100) shows
                        // 50 : 50, and 0x68 (104) shows 52 : 48.
                        int balanceLeft = (data[4] & 0xFF) / 2;
                        mTextViewBalance.setText(String.format("%d : %d"
                                , balanceLeft, 100 - balanceLeft));
                    }
                    mTextViewPower.setText(String.valueOf(mPower));
                    mTextViewCadence.setText(String.valueOf(mCadence));
                }
            });

        }
    };

    /**
     * Turns a cumulative crank revolution count and a 16-bit event time in 1/1024 s ticks into
     * revolutions per minute. Previous rev 10 at time 1024 and now rev 11 at 2048 give 1024/1024 =
     * 1 s, so 60*1/1 = 60 rpm. With a previous time of 65000 and now 500, the time is
     * 65536+500-65000 = 1036 ticks, about 1.012 s, so one revolution gives 59 after truncation.
     */
    private int measureCadence(int rev, int time) {
        // A repeated event time means no new crank event. 0 is returned and the stored sample is
        // left unchanged, so the next real event is measured from the last one.
        if (mLastCrankEventTime == time) {
            return 0;
        } else if (mLastCrankRevolutions >= 0) {
            // The event time wraps at 65536. When the new time is smaller than the stored one, a
            // single wrap is assumed.
            float timeDiff = time < mLastCrankEventTime ? 65536 + time - mLastCrankEventTime :
                    time - mLastCrankEventTime;
            timeDiff /= 1024.0f;
            // The revolution difference is not wrapped. When the counter rolls over, the result is
            // negative, and the cadence > 0 test below returns 0 for that sample while still
            // storing it.
            float cadence = 60f * (rev - mLastCrankRevolutions) / timeDiff;
            mLastCrankRevolutions = rev;
            mLastCrankEventTime = time;
            if (cadence > 0) {
                return (int) cadence;
            }
        }
        // Reached on the first sample, when there are no previous revolutions, or when the
        // computed cadence is not positive. The sample is stored so the next call has a baseline.
        mLastCrankRevolutions = rev;
        mLastCrankEventTime = time;
        return 0;
    }

    /**
     * Subscription on the command characteristic. Only a 0x38 first byte is inspected, and both
     * result values pass through without action. calibration and dacCalibration fetch their
     * results with explicit reads instead.
     */
    private BleNotifyCallback mSettingNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {

        }

        @Override
        public void onNotifyFailure(BleException exception) {

        }

        @Override
        public void onCharacteristicChanged(final byte[] data) {
            switch (data[0] & 0xFF) {
                case 0x38:
                    switch (data[1] & 0xFF) {
                        case 0x01:
                            break;
                        case 0x00:
                            break;
                    }
                    break;
            }

        }
    };

    /**
     * Decodes the settings-service notifications and shows bytes 0-1 as the offset. Each packet
     * must hold at least eight bytes, because bytes 6-7 are read as well.
     */
    private BleNotifyCallback mOffsetNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {

        }

        @Override
        public void onNotifyFailure(BleException exception) {

        }

        @Override
        public void onCharacteristicChanged(final byte[] data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int left = bytes2ToInt(new byte[]{data[0], data[1]});
                    int right = bytes2ToInt(new byte[]{data[6], data[7]});

                    // Reads the 16-bit value as signed two's complement: 65526 becomes -10, while
                    // 32767 stays 32767.
                    if (left >= 32768) {
                        left -= 65536;
                    }

                    mTextViewOffset.setText(String.valueOf(left));
                }
            });

        }
    };

    private void showAdjustDialog() {
        // The picker hides the sign and decimal controls and labels the value %. The chosen whole
        // number is sent with command 0x47 as index 1 then index 0 of intToByteArray's result.
        // mTextViewPowerAdjust is filled by updateAdjust and is not refreshed after this write.
        new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setLabelText("%")
                .setPlusMinusVisibility(View.INVISIBLE)
                .setDecimalVisibility(View.INVISIBLE)
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .addNumberPickerDialogHandler(new NumberPickerDialogFragment.
                        NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, final BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                        // BigInteger.intValue keeps only the low 32 bits, so a very long entry
                        // wraps before it is converted.
                        byte[] numberBytes = intToByteArray(number.intValue());
                        showLoadingMessage(R.string.setting_ing);
                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x47, numberBytes[1], numberBytes[0]}, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        dismissDialog();
                                        showConfirmMessage(R.string.setting_success);
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        dismissDialog();
                                        showConfirmMessage(R.string.setting_failure);
                                    }
                                });

                    }
                }).show();
    }


    /**
     * List position 0, 1 or 2 becomes the second byte of command 0x4D; any position other than 0
     * or 1 gives 0x02. After the setting is accepted, the single byte 0x02 is written and its
     * outcome is ignored.
     */
    private void showSetBleDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.select_ble)
                .items("Protocol 1", "Protocol 2", "Protocol 3")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        byte[] bytes = null;
                        if (which == 0) {
                            bytes = new byte[]{0x4D, 0x00};
                        } else if (which == 1) {
                            bytes = new byte[]{0x4D, 0x01};
                        } else {
                            bytes = new byte[]{0x4D, 0x02};
                        }
                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), bytes, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                        // The same follow-up 0x02 that Change ID sends, here sent
                                        // immediately instead of after 500 ms.
                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x02}, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });


                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                })
                .build().show();
    }

    /**
     * Asks for the right-side sensor's ID and writes it with command 0x40. The frame is the same
     * as Change ID, but no 0x02 follows.
     */
    private void showPairDialog() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.input_right_id))
                .inputType(InputType.TYPE_CLASS_NUMBER).input("", "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                byte[] bytes;
                try {
                    // Empty input, or a number outside int range, stops here with the failure
                    // toast and sends nothing.
                    bytes = intToByteArray(Integer.parseInt(String.valueOf(input)));
                } catch (NumberFormatException e) {
                    Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e(TAG, "onInput: " + ByteUtils.byte2hex(bytes));
                BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                        , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x40, bytes[1], bytes[0]}, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Toast.makeText(XPOWERActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Toast.makeText(XPOWERActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                            }
                        });


            }
        }).show();
    }


    /**
     * Looks up the latest firmware on the server and, after the user confirms, downloads it, tells
     * the sensor to reboot and starts the DFU service on the device found as XPOWER-DFU. With
     * force false, the device's own type and mVersionCode decide. With force true, the given type
     * is used and the download is offered whatever the version.
     */
    private void upgradeFirmware(boolean force, final Device.TYPE type) {
        Log.e(TAG, "upgradeFirmware: ");
        // XPOWER_GREEN is reported as up to date without any network request.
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

        // A new client for each check, separate from mHttpClient.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("X-Parse-Application-Id", "")
                .addHeader("X-Parse-REST-API-Key", "")
                .url(mPreferences.getString(PreferenceHelper.KEY_SERVER_URL, "https://api.example/1/") + "classes/Firmware")
                .build();

        // These callbacks run on OkHttp's background thread. Dialogs that must open on the UI
        // thread are posted to mHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only closes the checking dialog; no message is shown.
                e.printStackTrace();
                Log.e("OkHttpClient", "onFailure: ");
                dismissDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissDialog();
                final String json = response.body().string();
                Firmware firmware = new Gson().fromJson(json, Firmware.class);
                // Missing or empty results end quietly after the dialog is closed. Otherwise only
                // results[0] is consulted.
                if (firmware.getResults() == null || firmware.getResults().isEmpty()) {
                    return;
                }

                boolean isNewest = true;
                if (force) {

                    // Forced choice: XPOWER and the two dual types pick the new- or old-SDK build
                    // by isNewSdk, while XPOWER_R, XPOWER_S and XPOWER_S_GEN2 have a single build.
                    // A type outside these cases leaves url as it was.
                    switch (type) {
                        case XPOWER:
                            if (isNewSdk){
                                url = firmware.getResults().get(0).getXpowerNewSdk().getUrl();
                            }else {
                                url = firmware.getResults().get(0).getXpowerOldSdk().getUrl();
                            }

                            break;
                        case XPOWER_R:
                            url = firmware.getResults().get(0).getXpowerR().getUrl();
                            break;
                        case DUAL_XPOWER_L:
                            if (isNewSdk){
                                url = firmware.getResults().get(0).get2xpowerLNewSdk().getUrl();
                            }else {
                                url = firmware.getResults().get(0).get2xpowerLOldSdk().getUrl();
                            }
                            break;
                        case DUAL_XPOWER_R:
                            if (isNewSdk){
                                url = firmware.getResults().get(0).get2xpowerRNewSdk().getUrl();
                            }else {
                                url = firmware.getResults().get(0).get2xpowerROldSdk().getUrl();
                            }
                            break;
                        case XPOWER_S:
                            url = firmware.getResults().get(0).getXpowerS().getUrl();
                            break;
                        case XPOWER_S_GEN2:
                            url = firmware.getResults().get(0).getXpowerSgen2().getUrl();
                            break;
                    }
                    isNewest = false;

                } else {
                    // Normal check: the entry for the device type, and for isNewSdk where there
                    // are two builds, is compared with mVersionCode. Its URL is taken only when
                    // the server's versionCode is strictly greater. Server 12 against device 11
                    // offers the download; 11 against 11 shows firmware_newest.
                    switch (mDevice.getType()) {
                        case XPOWER:
                            if (isNewSdk){
                                if (firmware.getResults().get(0).getXpowerNewSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).getXpowerNewSdk().getUrl();
                                    isNewest = false;
                                }
                            }else {
                                if (firmware.getResults().get(0).getXpowerOldSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).getXpowerOldSdk().getUrl();
                                    isNewest = false;
                                }
                            }

                            break;
                        case XPOWER_R:
                            if (firmware.getResults().get(0).getXpowerR().getVersionCode() > mVersionCode) {
                                url = firmware.getResults().get(0).getXpowerR().getUrl();
                                isNewest = false;
                            }
                            break;
                        case DUAL_XPOWER_L:
                            if (isNewSdk){
                                if (firmware.getResults().get(0).get2xpowerLNewSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).get2xpowerLNewSdk().getUrl();
                                    isNewest = false;
                                }
                            }else {
                                if (firmware.getResults().get(0).get2xpowerLOldSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).get2xpowerLOldSdk().getUrl();
                                    isNewest = false;
                                }
                            }
                            break;

                        case DUAL_XPOWER_R:
                            if (isNewSdk){
                                if (firmware.getResults().get(0).get2xpowerRNewSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).get2xpowerRNewSdk().getUrl();
                                    isNewest = false;
                                }
                            }else {
                                if (firmware.getResults().get(0).get2xpowerROldSdk().getVersionCode() > mVersionCode){
                                    url = firmware.getResults().get(0).get2xpowerROldSdk().getUrl();
                                    isNewest = false;
                                }
                            }
                            break;

                        case XPOWER_S:
                            if (firmware.getResults().get(0).getXpowerS().getVersionCode() > mVersionCode){
                                url = firmware.getResults().get(0).getXpowerS().getUrl();
                                isNewest = false;
                            }
                            break;
                        case XPOWER_S_GEN2:
                            if (firmware.getResults().get(0).getXpowerSgen2().getVersionCode() > mVersionCode){
                                url = firmware.getResults().get(0).getXpowerSgen2().getUrl();
                                isNewest = false;
                            }
                            break;
                        // A type without a case here is treated as outdated without choosing a
                        // URL, so url keeps its last value, which is the empty string on first
                        // use.
                        default:
                            isNewest = false;
                            break;
                    }

                }
                // If isNewest is still true, the user only sees firmware_newest and no download
                // starts.
                if (isNewest) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConfirmMessage(R.string.firmware_newest);
                        }
                    });
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(XPOWERActivity.this)
                                .content(R.string.start_dfu_confirm)
                                .negativeText(android.R.string.cancel)
                                .positiveText(android.R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // url is read when the user confirms, which happens after
                                        // this response has set it.
                                        Uri downloadUri = Uri.parse(url);
                                        // Fixed file in the app's external cache directory. Any
                                        // earlier file at that path is deleted first, so the
                                        // finished download is the only package there.
                                        Uri destinationUri = Uri.parse(getExternalCacheDir().toString() + "/branolin.zip");
                                        File file = new File(destinationUri.getPath());

                                        if (file.exists()) {
                                            file.delete();
                                        }

                                        // High-priority download using the library's default retry
                                        // policy. Completion and failure drive the next steps;
                                        // progress is not shown.
                                        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                                                .setRetryPolicy(new DefaultRetryPolicy())
                                                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                                                .setStatusListener(new DownloadStatusListenerV1() {
                                                    @Override
                                                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                                                        Log.e(TAG, "onDownloadComplete: " + downloadRequest.getDestinationURI().getPath());
                                                        dismissDialog();
                                                        // isDfu is set before the reboot command, so the
                                                        // disconnect it causes does not close the activity
                                                        // through onEvent.
                                                        isDfu = true;
                                                        showLoadingMessage(R.string.entering_dfu);

                                                        // Writes byte 1 on the command characteristic, the
                                                        // same byte used for force-DFU in onCreate. Scanning
                                                        // starts after either outcome, and a failure is only
                                                        // logged.
                                                        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                                                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{1}, new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                        searchDeviceAndDfu();
                                                                    }

                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        Log.e(TAG, "onWriteFailure: " + exception.getDescription());
                                                                        Log.e(TAG, "onWriteFailure: " + exception.getCode());
                                                                        searchDeviceAndDfu();
                                                                    }

                                                                    private void searchDeviceAndDfu() {
                                                                        // Scans until the device shows up under the DFU
                                                                        // name. The same callback object is reused for each
                                                                        // new scan started in onScanFinished.
                                                                        BleManager.getInstance().scan(new BleScanCallback() {
                                                                            @Override
                                                                            public void onScanStarted(boolean success) {

                                                                            }

                                                                            @Override
                                                                            public void onScanning(BleDevice result) {
                                                                                // Devices without a name are ignored. The first one
                                                                                // named XPOWER-DFU stops the scan and starts DFU at
                                                                                // once.
                                                                                if (result.getName() != null) {
                                                                                    Log.e(TAG, "onScanning: " + result.getName());
                                                                                    if ("XPOWER-DFU".equals(result.getName())) {
                                                                                        BleManager.getInstance().cancelScan();
                                                                                        dismissDialog();
                                                                                        dfu(result);
                                                                                    }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onScanFinished(List<BleDevice> scanResultList) {
                                                                                // Fallback when no device found during the scan
                                                                                // started DFU: the finished list is searched again.
                                                                                // If DFU has still not started and the activity is
                                                                                // alive, the same callback starts a new scan,
                                                                                // repeating until XPOWER-DFU appears or the screen
                                                                                // is destroyed. Several matches in one list each
                                                                                // reach dfu.
                                                                                if (!isStartDfu) {
                                                                                    for (BleDevice result : scanResultList) {
                                                                                        if (result.getName() != null) {
                                                                                            if ("XPOWER-DFU".equals(result.getName())) {
                                                                                                dismissDialog();
                                                                                                dfu(result);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    if (!isStartDfu && !isDestroyed()) {
                                                                                        BleManager.getInstance().scan(this);
                                                                                    }
                                                                                }
                                                                            }

                                                                            // Sets up DFU for the device found, by its MAC and
                                                                            // name: DFU notification off, packet receipt
                                                                            // notifications off, bond not kept, DFU not forced,
                                                                            // not run in the foreground, and the experimental
                                                                            // buttonless service in Secure DFU allowed. The
                                                                            // package path goes into mDfuZipFilePath and the
                                                                            // initiator into mDfuServiceInitiator, so onError
                                                                            // can restart the same job.
                                                                            private void dfu(BleDevice result) {
                                                                                mDfuServiceInitiator = new DfuServiceInitiator(result.getMac())
                                                                                        .setDeviceName(result.getName())
                                                                                        .setDisableNotification(true)
                                                                                        .setPacketsReceiptNotificationsEnabled(false)
                                                                                        .setPacketsReceiptNotificationsValue(12)
                                                                                        .setKeepBond(false)
                                                                                        .setForceDfu(false)
                                                                                        .setForeground(false)
                                                                                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

                                                                                mDfuServiceInitiator.setZip(downloadRequest.getDestinationURI()
                                                                                        .getPath());
                                                                                mDfuZipFilePath = downloadRequest.getDestinationURI()
                                                                                        .getPath();
                                                                                mDfuServiceController = mDfuServiceInitiator.start(XPOWERActivity.this, DfuService.class);

                                                                                dismissDialog();
                                                                                showLoadingMessage(R.string.preparing_firmware);
                                                                                // Ends the rescan loop in onScanFinished.
                                                                                isStartDfu = true;

                                                                            }
                                                                        });
                                                                    }

                                                                });


                                                    }

                                                    @Override
                                                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                                        // A failed download logs and closes the dialog.
                                                        // isDfu stays false, and the sensor has not been
                                                        // told to reboot.
                                                        Log.e(TAG, "onDownloadFailed: " + errorMessage + errorCode);
                                                        dismissDialog();
                                                    }

                                                    @Override
                                                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

                                                    }
                                                });

                                        // Queued after the listener is attached. The downloading
                                        // dialog is posted so that it opens on the UI thread.
                                        mDownloadManager.add(downloadRequest);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLoadingMessage(R.string.downloading_firmware);
                                            }
                                        });


                                    }
                                }).build().show();
                    }
                });


            }
        });
    }

    /**
     * Receives DFU service events through DfuServiceListenerHelper. It retries once on error,
     * shows a progress dialog while uploading, and ends the activity after completion or after a
     * second error.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        // Counts errors for the life of this listener and is only ever increased, so once two
        // errors have occurred any later DFU error goes straight to the failure message.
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
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.e(TAG, "onError: " + message);
            retryCount++;
            // The first error makes retryCount 1 and restarts the same initiator with the stored
            // zip path. The second makes it 2 and shows cant_find_dfu, whose button removes the
            // device from the shared list, disconnects it and finishes.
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
                mDfuServiceInitiator.setZip(mDfuZipFilePath);
                mDfuServiceController = mDfuServiceInitiator.start(XPOWERActivity.this, DfuService.class);

                dismissDialog();
                showLoadingMessage(R.string.preparing_firmware);
                isStartDfu = true;
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            dismissDialog();
            // Opens a progress dialog with a maximum of 100, matching the percent values passed to
            // onProgressChanged.
            showProgressMessage(R.string.uploading_firmware, 100);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);

            // Cancels the DFU service's notification by its id on the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            });

            dismissDialog();
            // mDevice is marked not connected before the completion dialog opens. That dialog
            // ignores touches outside it, so its OK button, which finishes the activity, is the
            // way to close it.
            mDevice.setConnect(false);
            new MaterialDialog.Builder(XPOWERActivity.this)
                    .canceledOnTouchOutside(false)
                    .content(R.string.complete_firmware)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    }).show();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.e(TAG, "onProgressChanged: " + percent);
            // percent goes straight to the progress dialog opened in onDfuProcessStarted.
            getDialog().setProgress(percent);
        }
    };


    /**
     * Reads the power-adjust value: command 0x3D, then a read whose reply must echo 0x3D with the
     * value in byte 1, read as unsigned. done is called before the view update is posted, so the
     * next chain step starts at once. Byte 1 = 0x69 shows 105%.
     */
    private void updateAdjust(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x3D}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }
                                        // A reply of one byte, or one with a different first byte,
                                        // leaves the label as it was.
                                        if ((data[0] & 0xFF) == 0x3D && data.length > 1) {
                                            final String adjust = String.valueOf(data[1] & 0xFF);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mTextViewPowerAdjust.setText(adjust + "%");
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        // A failure at either stage only logs and still calls
                                        // done, so the chain continues.
                                        Log.e(TAG, "onReadFailure: adjust");
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }
                                    }
                                });


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e(TAG, "onWriteFailure: adjust");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });


    }

    /**
     * Reads the standard Battery Level characteristic directly, without writing a command. Here
     * done runs inside the posted Runnable after the view update, unlike the other chain steps.
     */
    private void updateBattery(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().read(mDevice.getBleDevice(), BATTERY_SERVICE_UUID.toString()
                , BATTERY_WRITE_READ_UUID.toString(), new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // data[0] is printed as a signed byte. Battery Level values from 0
                                // to 100 print unchanged, so 87 shows 87%.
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
     * Command 0x3C, then a read. A reply that echoes 0x3C and has at least three bytes gives the
     * version from bytes 1-2. That value is stored in mVersionCode for upgradeFirmware and shown.
     */
    private void getVersion(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x3C}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                if (bleDoneListener != null) {
                                    bleDoneListener.done();
                                }

                                if ((data[0] & 0xFF) == 0x3C && data.length > 2) {
                                    final int version = bytes2ToInt(new byte[]{data[1], data[2]});
                                    mVersionCode = version;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTextViewVersion.setText(String.valueOf(version));
                                        }
                                    });
                                }else {
                                    //no version in the response, show 1
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shown when the reply lacks the echo or the two
                                            // version bytes. mVersionCode keeps its value, so the
                                            // upgrade check still compares against 0 unless an
                                            // earlier read succeeded.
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
     * Command 0x34, then a read. Byte 1 of a reply that echoes 0x34 is shown as an unsigned
     * number, so 0xFF shows 255. It is also rerun after a successful dacCalibration.
     */
    private void getDac(final BleDoneListener bleDoneListener) {
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x34}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }

                                        if ((data[0] & 0xFF) == 0x34 && data.length > 1) {
                                            final String dac = String.valueOf(data[1] & 0xFF);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mTextViewDac.setText(dac);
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
     * Passes true as the extra boolean of BleManager's six-argument write. The rest of this class
     * calls the five-argument form directly.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] hex, BleWriteCallback callback) {
        BleManager.getInstance().write(bleDevice, uuid_service, uuid_write, hex, true, callback);
    }

    /**
     * Command 0x3A, then a read, decides which SDK the device uses. With an echoing reply of at
     * least four bytes, byte 3 equal to 1 sets isNewSdk and shows hardware 1.2, and any other
     * value clears it and shows 1.1. Replies of two or three bytes, and read failures, leave
     * isNewSdk as it was, which is true by default.
     */
    private void checkSdk(final BleDoneListener bleDoneListener){
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x3A}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }
                                        Log.e(TAG, "checkSdk: " + ByteUtils.byte2hex(data));
                                        if ((data[0] & 0xFF) == 0x3A && data.length > 1) {
                                            if (data.length > 3) {
                                                if ((data[3] & 0xFF) != 1) {
                                                    isNewSdk = false;
                                                }else {
                                                    isNewSdk = true;
                                                }
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isNewSdk) {
                                                            mTextViewHardwareVersion.setText("1.2");
                                                        } else {
                                                            mTextViewHardwareVersion.setText("1.1");
                                                        }
                                                    }
                                                });

                                            }

                                        }
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        Log.e(TAG, "onReadFailure: checkSdk");
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e(TAG, "onWriteFailure: checkSdk");
                        // A rejected 0x3A write counts as the old SDK, so the firmware check then
                        // uses the old-SDK build for XPOWER and the two dual types.
                        isNewSdk = false;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isNewSdk) {
                                    mTextViewHardwareVersion.setText("1.2");
                                } else {
                                    mTextViewHardwareVersion.setText("1.1");
                                }
                            }
                        });
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
    }

    /**
     * Result of the five-second RSSI poll. The raw dBm value is shown, and a failed read keeps the
     * last value on screen.
     */
    private BleRssiCallback mRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiSuccess(int rssi) {
            mTextViewSignal.setText(String.valueOf(rssi));
        }

        @Override
        public void onRssiFailure(BleException exception) {
        }
    };

    /**
     * Command 0x79, then a read. Byte 1 of a reply that echoes 0x79 is shown as a signed byte. It
     * is rerun after menu cases 3 and 4 change the value.
     */
    private void checkRightSideType(final BleDoneListener bleDoneListener){
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x79}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }
                                        Log.e(TAG, "checkRightSideType: " + ByteUtils.byte2hex(data));
                                        // The label is set directly in this read callback, not
                                        // posted through mHandler as most other view updates are.
                                        if ((data[0] & 0xFF) == 0x79 && data.length > 1) {
                                            mTextViewRightSideType.setText(String.valueOf(data[1]));
                                        }
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        Log.e(TAG, "onReadFailure: checkSdk");
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e(TAG, "onWriteFailure: checkSdk");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
    }
    /**
     * Command 0x75, then a read. Byte 1 of a reply that echoes 0x75 is shown as a signed byte, so
     * the values 0 and 1 written by the menu appear as they were written. It is the first step of
     * the start-up chain and is rerun after menu cases 1 and 2.
     */
    private void checkSpiderType(final BleDoneListener bleDoneListener){
        BleManager.getInstance().write(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                , POWER_PRIVATE_WRITE_UUID.toString(), new byte[]{0x75}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleManager.getInstance().read(mDevice.getBleDevice(), POWER_PRIVATE_SERVICE_UUID.toString()
                                , POWER_PRIVATE_WRITE_UUID.toString(), new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }
                                        Log.e(TAG, "checkSpiderType: " + ByteUtils.byte2hex(data));
                                        if ((data[0] & 0xFF) == 0x75 && data.length > 1) {
                                            mTextViewSpiderType.setText(String.valueOf(data[1]));
                                        }
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        Log.e(TAG, "onReadFailure: checkSdk");
                                        if (bleDoneListener != null) {
                                            bleDoneListener.done();
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e(TAG, "onWriteFailure: checkSdk");
                        if (bleDoneListener != null) {
                            bleDoneListener.done();
                        }
                    }
                });
    }

    /**
     * Pager adapter with a fixed pair of DeviceInfoFragment pages for the left and right tabs.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        Fragment[] mFragments;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            // Both fragments are created once here, and getItem returns these same instances by
            // position: 0 for the left tab, 1 for the right.
            mFragments = new Fragment[]{DeviceInfoFragment.newInstance(), DeviceInfoFragment.newInstance()};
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


}
