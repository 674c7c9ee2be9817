/*
 * Tests SensorActivity for each slot type passed as INTENT_DATA_TYPE: 0 speed, 1 cadence, 2 heart
 * rate, 3 power and 4 trainer. Each test connects one DeviceStandIn through Host, opens the
 * screen, waits until a first notification reaches it and then checks the shown value, unit and
 * actions. waitFor idles the main looper again once its condition holds, so UI updates posted by a
 * notification are applied before text is read. The trainer test sends bar taps and picker changes
 * and checks the bytes written to the trainer.
 */
package com.branolin.ble.ui.activites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.branolin.ble.Data;
import com.branolin.ble.PreferenceHelper;
import com.branolin.ble.R;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;
import com.clj.fastble.data.BleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DeviceStandIn mDevice;
    private ActivityController<SensorActivity> mController;
    private SensorActivity mActivity;

    /** The device connected through BleService as the program connects it. */
    private void connect(DeviceStandIn device) throws Exception {
        Host.reset();
        mDevice = device.advertise();
        Host.connect(mDevice);
        // Waits until the device reports its link up before any screen is opened on it.
        waitFor(() -> mDevice.isConnected());
    }

    private void open(int type) {
        mController = Robolectric.buildActivity(SensorActivity.class, new Intent(mApp, SensorActivity.class)
                .putExtra(SensorActivity.INTENT_DATA_TYPE, type)).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        Host.idleUntil(condition);
        assertTrue(condition.getAsBoolean());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    /** A tap at this fraction of the bar's track. */
    private void touch(int id, float fraction) {
        idle();
        View bar = mActivity.findViewById(id);
        // x is measured from the start of the padded track: fraction 0 hits its left end and 1 its
        // right end; with padding 10 on both sides and width 220, fraction 0.5 lands at 10 + 0.5 ×
        // 200 = 110.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // A down and an up at the same point, 50 ms apart, make one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private byte[] lastTrainerWrite() {
        return mDevice.trainerWrites().get(mDevice.trainerWrites().size() - 1);
    }

    @Test
    public void speedSensorShowsSlotSignalAndSpeedFromWheelRevolutions() throws Exception {
        connect(DeviceStandIn.spdCad("SPD-1", "C0:00:00:00:00:11"));
        open(0);
        assertEquals("SPD-1", text(R.id.textView_name));
        assertEquals(mActivity.getString(R.string.connected), text(R.id.textView_status));
        assertEquals(mActivity.getString(R.string.value_speed), text(R.id.textView_value_name));
        assertEquals("km/h", text(R.id.textView_value_unit));
        // Waited for because the signal may arrive after the screen opens.
        waitFor(() -> "-60".equals(text(R.id.textView_signal)));
        // First sample: nothing to compare with yet. The wheel counter then wraps at 32 bits and the
        // event time at 16: 10 turns in 1024/1024 s = 600 rpm x 2.096 m = 75.5 km/h.
        waitFor(() -> mDevice.notifyCsc(-5, 65000, 0, 0) == 1);
        // The first sample has no earlier one to difference against, so speed stays 0.0.
        assertEquals("0.0", text(R.id.textView_value));
        // 65000 + 1024 - 65536 = 488, so the 16-bit time difference 488 - 65000 + 65536 is 1024
        // ticks.
        mDevice.notifyCsc(5, 65000 + 1024 - 65536, 0, 0);
        idle();
        assertEquals("75.5", text(R.id.textView_value));
        // Data keeps the unrounded speed, 75.456.
        assertEquals(75.456f, Data.getInstance().getCurrentSpeed(), 0.001f);
    }

    @Test
    public void cadenceFromCrankRevolutionsWrapsAndStopsWhenTimeStands() throws Exception {
        connect(DeviceStandIn.spdCad("CAD-1", "C0:00:00:00:00:12"));
        open(1);
        assertEquals("CAD-1", text(R.id.textView_name));
        assertEquals("rpm", text(R.id.textView_value_unit));
        waitFor(() -> mDevice.notifyCsc(0, 0, 65530, 65300) == 1);
        assertEquals("0", text(R.id.textView_value));
        // 10 crank turns across the 16-bit wrap of both counters in 512/1024 s: 1200 rpm.
        mDevice.notifyCsc(0, 0, 4, 65300 + 512 - 65536);
        idle();
        assertEquals("1200", text(R.id.textView_value));
        // Repeating the same sample leaves the event time unchanged, and the value drops to 0.
        mDevice.notifyCsc(0, 0, 4, 65300 + 512 - 65536);
        idle();
        assertEquals("0", text(R.id.textView_value));
    }

    @Test
    public void heartRateReadsEightAndSixteenBitValues() throws Exception {
        // BleService records no heart-rate sensor: the link is its, the slot is set here.
        connect(DeviceStandIn.heartRate("HRM-1", "C0:00:00:00:00:13"));
        Data.getInstance().setHrName("HRM-1");
        Data.getInstance().setHrConnected(true);
        Data.getInstance().setHrDevice(new BleDevice(mDevice.getDevice()));
        open(2);
        assertEquals(mActivity.getString(R.string.value_heart_rate), text(R.id.textView_value_name));
        assertEquals("bpm", text(R.id.textView_value_unit));
        // Flag byte 0 means an 8-bit value: 200.
        waitFor(() -> mDevice.notify(DeviceStandIn.HR_MEASUREMENT, new byte[]{0, (byte) 200}) == 1);
        assertEquals("200", text(R.id.textView_value));
        // Flag bit 0 set means a 16-bit little-endian value: 0x012C = 300.
        mDevice.notify(DeviceStandIn.HR_MEASUREMENT, new byte[]{1, 0x2C, 0x01});
        idle();
        assertEquals("300", text(R.id.textView_value));
    }

    @Test
    public void powerShowsWattsAndOpensTheMetersOwnScreen() throws Exception {
        connect(DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:14"));
        open(3);
        assertEquals("XPOWER-L", text(R.id.textView_name));
        assertEquals("W", text(R.id.textView_value_unit));
        waitFor(() -> mDevice.notifyPower(250, 50, 0, 0) == 1);
        assertEquals("250", text(R.id.textView_value));
        assertEquals(250, Data.getInstance().getCurrentPower());
        // Power meters have no mode row; each of their four action rows opens XPOWERActivity on
        // device index 0 instead.
        assertFalse(shown(R.id.layout_mode));
        for (int id : new int[]{R.id.layout_get_info, R.id.layout_calibration, R.id.layout_power_adjust, R.id.layout_upgrade}) {
            assertTrue(shown(id));
            click(id);
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(XPOWERActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(0, intent.getIntExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, -1));
        }
    }

    @Test
    public void trainerModeChoosesTheLayoutAndEachValueIsSentWithItsCode() throws Exception {
        connect(DeviceStandIn.trainer("Xtrainer-1", "C0:00:00:00:00:15"));
        open(4);
        assertEquals("Xtrainer-1", text(R.id.textView_name));
        assertEquals(mActivity.getString(R.string.mode_resistance), text(R.id.textView_mode_value));
        assertTrue(shown(R.id.layout_resistance));
        assertFalse(shown(R.id.layout_grade) || shown(R.id.layout_target_power) || shown(R.id.layout_calibration));
        // A tap at the bar's right end sets resistance to its top, sent as code 0x04 with 100.
        touch(R.id.seekBar_resistance, 1f);
        waitFor(() -> mDevice.trainerWrites().size() == 1);
        assertArrayEquals(new byte[]{0x04, 100}, lastTrainerWrite());
        assertEquals("100", text(R.id.textView_value));

        click(R.id.layout_mode);
        // Each tap on the mode row moves to the next mode and stores it under KEY_RESISTANCE_MODE:
        // 1 after the first tap.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(PreferenceHelper.KEY_RESISTANCE_MODE, -1));
        assertTrue(shown(R.id.layout_grade));
        assertFalse(shown(R.id.layout_resistance));
        // A tap at the left end chooses the lowest grade, -10.
        touch(R.id.seekBar_grade, 0f);
        waitFor(() -> mDevice.trainerWrites().size() == 2);
        // -10 % in 0.01 % steps: -1000 = 0xFC18, little-endian.
        assertArrayEquals(new byte[]{0x11, 0, 0, 0x18, (byte) 0xFC, 40, 51}, lastTrainerWrite());
        assertEquals("-10", text(R.id.textView_grade_value));

        click(R.id.layout_mode);
        assertTrue(shown(R.id.layout_target_power));
        assertEquals("W", text(R.id.textView_value_unit));
        NumberPicker hundred = mActivity.findViewById(R.id.numberPicker_hundred);
        hundred.setValue(2);
        ((NumberPicker) mActivity.findViewById(R.id.numberPicker_ten)).setValue(5);
        // NumberPicker.setValue does not call the listener, so it is fired by hand after both
        // pickers are set: 2 hundreds and 5 tens make 250 W.
        shadowOf(hundred).getOnValueChangeListener().onValueChange(hundred, 0, 2);
        waitFor(() -> mDevice.trainerWrites().size() == 3);
        // 250 goes out under code 0x05 as a little-endian 16-bit value: 250, 0.
        assertArrayEquals(new byte[]{0x05, (byte) 250, 0}, lastTrainerWrite());
        assertEquals("250", text(R.id.textView_value));

        // The mode is kept: a new screen opens on target power.
        mController.pause().stop().destroy();
        open(4);
        assertTrue(shown(R.id.layout_target_power));
    }

    @Test
    public void forgetDisconnectsClearsTheSlotAndCloses() throws Exception {
        connect(DeviceStandIn.spdCad("SPD-2", "C0:00:00:00:00:16"));
        open(0);
        // Forget finishes the screen at once; the disconnect and the cleared SPD slot follow
        // through the looper.
        click(R.id.layout_forget);
        assertTrue(mActivity.isFinishing());
        waitFor(() -> !mDevice.isConnected());
        assertFalse(Data.getInstance().isSpdConnected());
        assertNull(Data.getInstance().getSpdName());
    }
}
