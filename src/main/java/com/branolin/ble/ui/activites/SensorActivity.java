/*
 * Shows one sensor slot chosen by the INTENT_DATA_TYPE extra, reading its name, connection state
 * and BleDevice through Data's per-kind getters. For speed, cadence, heart rate and power, it
 * subscribes to the standard measurement characteristic when the slot is connected and decodes
 * each notification into the value text. For the trainer, it offers three modes whose controls
 * write control point commands. A 5 s handler loop reads RSSI, each BluetoothEvent re-reads the
 * slot, and the forget row disconnects and clears it. Power-meter actions go to XPOWERActivity,
 * which is found by the power MAC in Data's device list.
 */
package com.branolin.ble.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.branolin.ble.Data;
import com.branolin.ble.PreferenceHelper;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.model.Device;
import com.branolin.ble.service.BleService;
import com.xw.repo.BubbleSeekBar;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static com.branolin.ble.ByteUtils.bytes2ToInt;
import static com.branolin.ble.ByteUtils.intToByteArray;

/**
 * One sensor kind, by INTENT_DATA_TYPE (0 speed, 1 cadence, 2 heart rate, 3 power, 4 trainer): the
 * Data slot's name and state, its signal and its live value. The trainer gets its mode and values;
 * the power meter's settings open its own screen.
 */
public class SensorActivity extends BaseActivity {

    /**
     * The value indexes the arrays below, so it must lie in 0..4, and it defaults to 0 when the
     * extra is missing. The four-entry arrays are read only for the non-trainer kinds.
     */
    public final static String INTENT_DATA_TYPE = "INTENT_DATA_TYPE";

    /**
     * Per kind 0..3: the standard service and measurement (CSC 1816/2A5B, heart rate 180D/2A37,
     * cycling power 1818/2A63). The trainer has no standard measurement here.
     */
    private static final UUID[] SERVICE_UUIDS = {BleService.uuidFromShortCode16("1816"),
            BleService.uuidFromShortCode16("1816"), BleService.uuidFromShortCode16("180D"),
            BleService.uuidFromShortCode16("1818")};
    /**
     * Paired by index with SERVICE_UUIDS: speed and cadence share one CSC characteristic and
     * differ only in which part of it is decoded.
     */
    private static final UUID[] NOTIFY_UUIDS = {BleService.uuidFromShortCode16("2A5B"),
            BleService.uuidFromShortCode16("2A5B"), BleService.uuidFromShortCode16("2A37"),
            BleService.uuidFromShortCode16("2A63")};
    /**
     * Shown as the title when the slot is not connected.
     */
    private static final int[] SENSOR_NAMES = {R.string.speed_sensor, R.string.cadence_sensor,
            R.string.hr_sensor, R.string.power_sensor, R.string.trainer_sensor};
    private static final int[] VALUE_NAMES = {R.string.value_speed, R.string.value_cadence,
            R.string.value_heart_rate, R.string.value_power};
    private static final int[] VALUE_UNITS = {R.string.unit_kmh, R.string.unit_rpm, R.string.unit_bpm,
            R.string.unit_watt};
    /**
     * Trainer modes, kept under KEY_RESISTANCE_MODE: 0 resistance, 1 grade, 2 target power.
     */
    private static final int[] MODE_NAMES = {R.string.mode_resistance, R.string.mode_grade,
            R.string.mode_target_power};
    /**
     * Paired by mode index with MODE_NAMES.
     */
    private static final int[] MODE_UNITS = {R.string.unit_percent, R.string.unit_percent,
            R.string.unit_watt};
    /**
     * Wheel circumference in metres: a 700x23C road wheel, the usual default. No setting changes
     * it.
     */
    private static final float WHEEL_CIRCUMFERENCE = 2.096f;

    @BindView(R.id.textView_name)
    TextView mTextViewName;
    @BindView(R.id.textView_status)
    TextView mTextViewStatus;
    @BindView(R.id.textView_signal)
    TextView mTextViewSignal;
    @BindView(R.id.textView_value_name)
    TextView mTextViewValueName;
    @BindView(R.id.textView_value)
    TextView mTextViewValue;
    @BindView(R.id.textView_value_unit)
    TextView mTextViewValueUnit;
    @BindView(R.id.numberPicker_hundred)
    NumberPicker mNumberPickerHundred;
    @BindView(R.id.numberPicker_ten)
    NumberPicker mNumberPickerTen;
    @BindView(R.id.numberPicker_one)
    NumberPicker mNumberPickerOne;
    @BindView(R.id.layout_grade)
    LinearLayout mLayoutGrade;
    @BindView(R.id.layout_resistance)
    LinearLayout mLayoutResistance;
    @BindView(R.id.layout_target_power)
    LinearLayout mLayoutTargetPower;
    @BindView(R.id.layout_mode)
    LinearLayout mLayoutMode;
    @BindView(R.id.textView_mode_value)
    TextView mTextViewModeValue;
    @BindView(R.id.seekBar_resistance)
    BubbleSeekBar mBubbleSeekBarResistance;
    @BindView(R.id.textView_resistance_value)
    TextView mTextViewResistanceValue;
    @BindView(R.id.seekBar_grade)
    BubbleSeekBar mBubbleSeekBarGrade;
    @BindView(R.id.textView_grade_value)
    TextView mTextViewGradeValue;
    @BindView(R.id.scrollView)
    NestedScrollView mScrollView;
    @BindView(R.id.layout_get_info)
    FrameLayout mLayoutGetInfo;
    @BindView(R.id.layout_calibration)
    FrameLayout mLayoutCalibration;
    @BindView(R.id.layout_power_adjust)
    LinearLayout mLayoutPowerAdjust;
    @BindView(R.id.imageView_device)
    ImageView mImageViewDevice;
    @BindView(R.id.textView_power_adjust)
    TextView mTextViewPowerAdjust;

    private int mType;
    /**
     * Trainer mode 0..2. initTrainer reads it from preferences, and the mode row cycles it.
     */
    private int mMode;
    /**
     * A snapshot of the slot that initView refreshes on each event; onCreate's decision to
     * subscribe uses the value it had at that moment.
     */
    private boolean mConnected;
    private BleDevice mBleDevice;
    /**
     * -1 marks that there is no previous sample, so measureRpm returns 0 for the first
     * notification.
     */
    private long mLastRevolutions = -1;
    /**
     * Event time of the previous sample, in 1/1024 s units.
     */
    private int mLastEventTime;
    /**
     * Created on the main thread, so the RSSI loop and its UI updates run there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // mType must be set before initView, which indexes its per-kind arrays by it.
        mType = getIntent().getIntExtra(INTENT_DATA_TYPE, 0);
        initView();
        // The power meter also shows the info, calibration, adjust and upgrade rows, which all
        // lead to XPOWERActivity.
        if (mType == BluetoothEvent.DEVICE_TYPE_PWR) {
            mLayoutGetInfo.setVisibility(View.VISIBLE);
            mLayoutCalibration.setVisibility(View.VISIBLE);
            mLayoutPowerAdjust.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_upgrade).setVisibility(View.VISIBLE);
        }
        // The trainer has no measurement to subscribe to; its value appears after each successful
        // write instead.
        if (mType == BluetoothEvent.DEVICE_TYPE_TRAINER) {
            initTrainer();
        } else {
            mTextViewValueName.setText(VALUE_NAMES[mType]);
            mTextViewValueUnit.setText(VALUE_UNITS[mType]);
            // Notifications are requested only if the slot is connected now; a later connection
            // reported through onEvent does not subscribe.
            if (mConnected) {
                BleManager.getInstance().notify(mBleDevice, SERVICE_UUIDS[mType].toString(),
                        NOTIFY_UUIDS[mType].toString(), mNotifyCallback);
            }
        }
        // Starts the RSSI loop, which keeps running until onDestroy removes it.
        mHandler.post(mRssiRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacks(mRssiRunnable);
        // Undoes the non-trainer subscription; the check reads mConnected as it stands now, which
        // onEvent may have changed since onCreate.
        if (mType != BluetoothEvent.DEVICE_TYPE_TRAINER && mConnected) {
            BleManager.getInstance().stopNotify(mBleDevice, SERVICE_UUIDS[mType].toString(),
                    NOTIFY_UUIDS[mType].toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the slot of this kind as DeviceActivity does: its name and the connected label, or the
     * generic label and the no-connect label.
     */
    private void initView() {
        Data data = Data.getInstance();
        String[] names = {data.getSpdName(), data.getCadName(), data.getHrName(), data.getPowerName(),
                data.getTrainerName()};
        boolean[] connected = {data.isSpdConnected(), data.isCadConnected(), data.isHrConnected(),
                data.isPowerConnected(), data.isTrainerConnected()};
        BleDevice[] devices = {data.getSpdDevice(), data.getCadDevice(), data.getHrDevice(),
                data.getPowerDevice(), data.getTrainerDevice()};
        // Selects this kind's entries from arrays built in the order speed, cadence, heart rate,
        // power and trainer, matching the INTENT_DATA_TYPE numbering.
        mConnected = connected[mType];
        mBleDevice = devices[mType];
        if (mConnected) {
            mTextViewName.setText(names[mType]);
            mTextViewStatus.setText(R.string.connected);
        } else {
            mTextViewName.setText(SENSOR_NAMES[mType]);
            mTextViewStatus.setText(R.string.no_connect);
        }
    }

    private void initTrainer() {
        mLayoutMode.setVisibility(View.VISIBLE);
        // Restores the mode saved by onClick, or 0 when nothing is stored.
        mMode = mPreferences.getInt(PreferenceHelper.KEY_RESISTANCE_MODE, 0);
        showMode();
        mBubbleSeekBarResistance.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // The label updates immediately, while the value text waits until the write
                // succeeds.
                mTextViewResistanceValue.setText(String.valueOf(progress));
                // Set Target Resistance Level: the level in one byte.
                writeTrainer(progress, new byte[]{0x04, (byte) progress});
            }
        });
        mBubbleSeekBarGrade.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                mTextViewGradeValue.setText(String.valueOf(progress));
                // Set Indoor Bike Simulation Parameters, little-endian: wind speed 0, grade in
                // 0.01 %, rolling resistance 0.004 (40 x 0.0001), wind resistance 0.51 kg/m (51 x 0.01).
                byte[] grade = intToByteArray(progress * 100);
                // Only grade[0] and grade[1] are sent, the low and high byte of a signed 16-bit
                // grade. For example, 5 % becomes 500 = 0x01F4 and is sent as F4 01, while -3 %
                // becomes 0xFED4 and is sent as D4 FE.
                writeTrainer(progress, new byte[]{0x11, 0, 0, grade[0], grade[1], 40, 51});
            }
        });
        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The three pickers are the digits of one number: 2, 5 and 0 give 250 W, which is
                // sent as 0x05, 0xFA, 0x00.
                int power = mNumberPickerHundred.getValue() * 100 + mNumberPickerTen.getValue() * 10
                        + mNumberPickerOne.getValue();
                // Set Target Power: watts, little-endian.
                byte[] watts = intToByteArray(power);
                writeTrainer(power, new byte[]{0x05, watts[0], watts[1]});
            }
        };
        // Each picker holds one digit from 0 to 9, so the target power ranges from 0 to 999 W and
        // fits in the two bytes sent.
        for (NumberPicker picker : new NumberPicker[]{mNumberPickerHundred, mNumberPickerTen, mNumberPickerOne}) {
            picker.setMinValue(0);
            picker.setMaxValue(9);
            picker.setOnValueChangedListener(listener);
        }
    }

    private void showMode() {
        mTextViewModeValue.setText(MODE_NAMES[mMode]);
        mTextViewValueName.setText(MODE_NAMES[mMode]);
        mTextViewValueUnit.setText(MODE_UNITS[mMode]);
        // Exactly one control layout is visible at a time, the one for the current mode.
        mLayoutResistance.setVisibility(mMode == 0 ? View.VISIBLE : View.GONE);
        mLayoutGrade.setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);
        mLayoutTargetPower.setVisibility(mMode == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends a Fitness Machine control point command to the trainer's write characteristic; the
     * value shows once the trainer has taken it.
     */
    private void writeTrainer(final int value, byte[] command) {
        // Writes to mBleDevice as initView last set it. value is the number to display, not the
        // encoded command.
        BleManager.getInstance().write(mBleDevice, BleService.TRAINER_PRIVATE_SERVICE_UUID.toString(),
                BleService.TRAINER_PRIVATE_WRITE_UUID.toString(), command, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // Shows the user's value rather than the encoded one, so a grade displays
                        // as 5, not 500.
                        mTextViewValue.setText(String.valueOf(value));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // On failure, the value text keeps whatever it showed before.
                        Toast.makeText(SensorActivity.this, R.string.setting_failure, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @OnClick({R.id.layout_mode, R.id.layout_get_info, R.id.layout_calibration, R.id.layout_power_adjust,
            R.id.layout_upgrade, R.id.layout_forget})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_mode:
                // Cycles through 0, 1, 2 and back to 0, saves the choice, and blanks the value
                // until the next successful write in the new mode.
                mMode = (mMode + 1) % MODE_NAMES.length;
                mPreferences.edit().putInt(PreferenceHelper.KEY_RESISTANCE_MODE, mMode).apply();
                mTextViewValue.setText("");
                showMode();
                break;
            case R.id.layout_get_info:
            case R.id.layout_calibration:
            case R.id.layout_power_adjust:
            case R.id.layout_upgrade:
                // These live in the power meter's own screen: open it for this device.
                List<Device> devices = Data.getInstance().getDevices();
                // The first device whose address equals Data's stored power MAC is opened, and its
                // index in Data's list is passed; if no device matches, nothing happens.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceAddress().equals(Data.getInstance().getPowerMac())) {
                        startActivity(new Intent(this, XPOWERActivity.class)
                                .putExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, i));
                        break;
                    }
                }
                break;
            case R.id.layout_forget:
                // Only a connected slot is disconnected through BleService. The slot is cleared in
                // either case and the screen closes.
                if (mConnected) {
                    BluetoothEvent event = new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_DISCONNECT);
                    event.setBluetoothDevice(mBleDevice.getDevice());
                    EventBus.getDefault().post(event);
                }
                // Clears this kind's slot in Data, with one case for each kind from 0 to 4.
                switch (mType) {
                    case BluetoothEvent.DEVICE_TYPE_SPD:
                        Data.getInstance().clearSpd();
                        break;
                    case BluetoothEvent.DEVICE_TYPE_CAD:
                        Data.getInstance().clearCad();
                        break;
                    case BluetoothEvent.DEVICE_TYPE_HR:
                        Data.getInstance().clearHr();
                        break;
                    case BluetoothEvent.DEVICE_TYPE_PWR:
                        Data.getInstance().clearPower();
                        break;
                    case BluetoothEvent.DEVICE_TYPE_TRAINER:
                        Data.getInstance().clearTrainer();
                        break;
                }
                finish();
                break;
        }
    }

    /**
     * Posted from the main thread, like DeviceActivity's: the slot may have changed.
     */
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        // Re-reads the slot so that the name, status, mConnected and mBleDevice follow Data; the
        // value text and the notification subscription are left alone.
        initView();
    }

    /**
     * Polls the signal every 5 s, as the device screens do.
     */
    private Runnable mRssiRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads RSSI only while the slot was connected at the last initView, but the loop
            // keeps rescheduling either way.
            if (mConnected) {
                BleManager.getInstance().readRssi(mBleDevice, mRssiCallback);
            }
            mHandler.postDelayed(this, 5000);
        }
    };

    private BleRssiCallback mRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiSuccess(int rssi) {
            // Shown as the raw number; a failure leaves the last value on screen.
            mTextViewSignal.setText(String.valueOf(rssi));
        }

        @Override
        public void onRssiFailure(BleException exception) {
        }
    };

    /**
     * CSC measurement: flags, then (bit 0) wheel revolutions (4 bytes) and last wheel event time,
     * then (bit 1) crank revolutions and last crank event time (2 bytes each). Heart rate: flags,
     * then the rate in 1 byte, or 2 when flag bit 0 is set. Cycling power: as XPOWERActivity reads it.
     */
    private BleNotifyCallback mNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
        }

        @Override
        public void onNotifyFailure(BleException exception) {
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            switch (mType) {
                case BluetoothEvent.DEVICE_TYPE_SPD:
                    // Flag bit 0 marks wheel data in bytes 1..6: a 32-bit little-endian count
                    // built from two 16-bit halves, followed by a 16-bit event time.
                    if ((data[0] & 0x01) != 0) {
                        long revolutions = bytes2ToInt(new byte[]{data[1], data[2]})
                                | (long) bytes2ToInt(new byte[]{data[3], data[4]}) << 16;
                        // Wheel rpm times circumference gives metres per minute, and times 60 /
                        // 1000 gives km/h. For example, 200 rpm × 2.096 m × 60 / 1000 = 25.152,
                        // shown as "25.2".
                        float speed = measureRpm(revolutions, bytes2ToInt(new byte[]{data[5], data[6]}), 0xFFFFFFFFL)
                                * WHEEL_CIRCUMFERENCE * 60 / 1000;
                        // The speed is also stored in Data, not only shown.
                        Data.getInstance().setCurrentSpeed(speed);
                        mTextViewValue.setText(String.format(Locale.US, "%.1f", speed));
                    }
                    break;
                case BluetoothEvent.DEVICE_TYPE_CAD:
                    if ((data[0] & 0x02) != 0) {
                        // When bit 0 is also set, crank data follows the six wheel bytes and
                        // starts at byte 7; otherwise it starts right after the flags, at byte 1.
                        int i = (data[0] & 0x01) != 0 ? 7 : 1;
                        // The crank count is 16 bits, so its difference wraps with mask 0xFFFF.
                        float cadence = measureRpm(bytes2ToInt(new byte[]{data[i], data[i + 1]}),
                                bytes2ToInt(new byte[]{data[i + 2], data[i + 3]}), 0xFFFF);
                        // Truncated to whole rpm.
                        mTextViewValue.setText(String.valueOf((int) cadence));
                    }
                    break;
                case BluetoothEvent.DEVICE_TYPE_HR:
                    // Flag bit 0 selects a 16-bit little-endian rate instead of an 8-bit one; the
                    // single byte is masked so that rates above 127 stay positive.
                    mTextViewValue.setText(String.valueOf((data[0] & 0x01) != 0
                            ? bytes2ToInt(new byte[]{data[1], data[2]}) : data[1] & 0xFF));
                    break;
                case BluetoothEvent.DEVICE_TYPE_PWR:
                    // Bytes 0..1 hold the flags, and bytes 2..3 hold the instantaneous power in
                    // watts, little-endian.
                    int power = bytes2ToInt(new byte[]{data[2], data[3]});
                    Data.getInstance().setCurrentPower(power);
                    mTextViewValue.setText(String.valueOf(power));
                    break;
            }
        }
    };

    /**
     * Revolutions per minute since the last sample: 0 on the first sample and when the event time
     * has not moved. Event times count 1/1024 s and wrap at 16 bits; the revolution count wraps at
     * mask.
     */
    private float measureRpm(long revolutions, int time, long mask) {
        float rpm = 0;
        // This screen decodes a single kind, so the stored last sample always comes from the same
        // counter.
        if (mLastRevolutions >= 0 && time != mLastEventTime) {
            // Both differences are masked, so a wrap still gives the true step: event times 65500
            // then 100 give (100 - 65500) & 0xFFFF = 136 ticks. Three revolutions over 1024 ticks
            // (1 s) give 60 × 1024 × 3 / 1024 = 180 rpm.
            rpm = 60f * 1024 * ((revolutions - mLastRevolutions) & mask) / ((time - mLastEventTime) & 0xFFFF);
        }
        // Stored on every call, including the first and those with an unchanged time, so the next
        // difference is taken from this sample.
        mLastRevolutions = revolutions;
        mLastEventTime = time;
        return rpm;
    }
}
