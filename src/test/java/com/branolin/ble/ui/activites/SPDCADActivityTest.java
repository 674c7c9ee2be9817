/*
 * Drives SPDCADActivity against a DeviceStandIn sensor that BleService connects. The tests check
 * the loaded header values, live power and cadence, the tabs, the SPD/CAD switch commands and the
 * firmware upgrade path. Each test first calls sensor(), which leaves Data with one device, and
 * then opens the screen on device index 0. Upgrade tests add a ServerStandIn; the screen downloads
 * its firmware record and file, writes a command, scans for the bootloader and starts DfuService.
 * tearDown releases the activity, the server and any DFU services a test built.
 */
package com.branolin.ble.ui.activites;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branolin.ble.Data;
import com.branolin.ble.PreferenceHelper;
import com.branolin.ble.R;
import com.branolin.ble.service.DfuService;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;
import com.branolin.ble.standin.ServerStandIn;
import com.branolin.ble.ui.fragment.DeviceInfoFragment;
import com.clj.fastble.BleManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SPDCADActivityTest {
    /** An empty ZIP archive: the firmware file the DFU library finds nothing in. */
    private static final byte[] ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DeviceStandIn mSensor;
    private ServerStandIn mServer;
    private ActivityController<SPDCADActivity> mController;
    private SPDCADActivity mActivity;
    /**
     * DFU services built by runUpload, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<DfuService>> mUploads = new ArrayList<>();

    /** An SPD/CAD sensor connected through BleService as the program connects it. */
    private DeviceStandIn sensor(String name) throws Exception {
        // Starting from a reset Host makes this sensor the only device in Data once connected, so
        // open() can address it at index 0.
        Host.reset();
        mSensor = DeviceStandIn.spdCad(name, "C0:00:00:00:00:07").advertise();
        Host.connect(mSensor);
        waitFor(() -> Data.getInstance().getDevices().size() == 1);
        return mSensor;
    }

    /** Opens the screen on Data's first device; waits until its loading chain has enabled the last notification. */
    private void open() throws Exception {
        mController = Robolectric.buildActivity(SPDCADActivity.class, new Intent(mApp, SPDCADActivity.class)
                .putExtra(SPDCADActivity.INTENT_DATA_DEVICE_INDEX, 0)).setup();
        mActivity = mController.get();
        waitFor(() -> mSensor.notifyOffset(0, 0) == 1);
        Host.idleUntil(() -> !dialog().isShowing());
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves set mController to null, so it is not
        // destroyed twice here.
        if (mController != null) mController.pause().stop().destroy();
        if (mServer != null) mServer.stop();
        for (ServiceController<DfuService> upload : mUploads) upload.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        Host.idleUntil(condition);
        // The assertion makes a condition that never became true fail the test at this point, not
        // at a later and less clear check.
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private boolean showing(int resId) {
        MaterialDialog d = dialog();
        // True only for a dialog that exists, is on screen and shows exactly the given string, so
        // a dismissed dialog with the same text does not count.
        return d != null && d.isShowing() && mActivity.getString(resId).contentEquals(d.getContentView().getText());
    }

    private List<Integer> commandCodes() {
        List<Integer> codes = new ArrayList<>();
        // Keeps the first byte of each command the sensor received, read unsigned with & 0xFF (a
        // byte 0xF0 gives 240, not -16); an empty write is recorded as -1 so it still holds its
        // place in the list.
        for (byte[] c : mSensor.commands()) codes.add(c.length > 0 ? c[0] & 0xFF : -1);
        return codes;
    }

    @Test
    public void openShowsTheSensorAnswersLiveValuesAndClosesOnDisconnect() throws Exception {
        // sensor() returns the sensor so its type can be set before the screen reads it; type 1 is
        // shown as CAD, as the product name assertion checks.
        sensor("SPD-7").sensorType = 1;
        mSensor.version = 7;
        mSensor.setBattery(87);
        mSensor.setRssi(-61);
        open();
        assertEquals("SPD-7", text(R.id.textView_device_name));
        assertEquals("CAD | SENSOR", text(R.id.textView_product_name));
        assertEquals(mActivity.getString(R.string.connected), text(R.id.textView_status));
        assertEquals("87%", text(R.id.textView_battery));
        assertEquals("7", text(R.id.textView_version));
        // The signal is waited for rather than asserted at once, since it may arrive after the
        // other header values.
        waitFor(() -> text(R.id.textView_signal).equals("-61"));

        mSensor.notifyPower(250, 50, 10, 1024);
        mSensor.notifyPower(255, 50, 12, 2048);
        mSensor.notifyPower(260, 50, 13, 3072);
        // Waits for the last of the three power values; the cadence of 60 is then asserted from
        // those same samples.
        waitFor(() -> text(R.id.textView_power).equals("260"));
        assertEquals("60", text(R.id.textView_cadence));
        // Two zero flag bytes, then 200 as a little-endian 16-bit value: the screen must take
        // power from a measurement that carries nothing else.
        mSensor.notify(DeviceStandIn.POWER_MEASUREMENT, new byte[]{0, 0, (byte) 200, 0}); // power only
        waitFor(() -> text(R.id.textView_power).equals("200"));

        // Child 0 of the tab layout holds the tab views; the second is the right-sensor tab, which
        // moves the ViewPager to page 1.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tl_1)).getChildAt(0);
        assertEquals("RIGHT SENSOR", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(2, mActivity.getSupportFragmentManager().getFragments().size());
        assertTrue(mActivity.getSupportFragmentManager().getFragments().get(1) instanceof DeviceInfoFragment);

        // A dropped link must finish the screen with a toast, and after destroy the activity must
        // no longer be registered on EventBus.
        mSensor.disconnect();
        waitFor(() -> mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
        mController.pause().stop().destroy();
        // Nulled so tearDown does not destroy the activity a second time.
        mController = null;
        assertFalse(EventBus.getDefault().isRegistered(mActivity));
    }

    @Test
    public void aFailedReadStillEndsTheLoadingAndStartsTheNotifications() throws Exception {
        // A battery read that fails must not stall the loading chain: the dialog still closes and
        // the version still arrives.
        sensor("SPD-7").failingRead = DeviceStandIn.BATTERY_LEVEL;
        mSensor.version = 7;
        open();
        assertFalse(dialog().isShowing());
        assertEquals("7", text(R.id.textView_version));
    }

    @Test
    public void typeZeroIsSpdAndAVersionAnswerWithoutTheVersionShowsOne() throws Exception {
        sensor("CAD-7").sensorType = 0;
        mController = Robolectric.buildActivity(SPDCADActivity.class, new Intent(mApp, SPDCADActivity.class)
                .putExtra(SPDCADActivity.INTENT_DATA_DEVICE_INDEX, 0)).create();
        mActivity = mController.get();
        // an older firmware: its 0x3C answer carries no version
        while (!commandCodes().contains(0x3C)) {
            // The short sleep gives background BLE work time to post its next task before each
            // step.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Overwriting the command characteristic with the bare code byte makes the answer carry no
        // version; the screen then shows 1, and type 0 is shown as SPD.
        BleManager.getInstance().getBluetoothGatt(Data.getInstance().getDevices().get(0).getBleDevice())
                .getService(DeviceStandIn.COMMAND_SERVICE).getCharacteristic(DeviceStandIn.COMMAND).setValue(new byte[]{0x3C});
        waitFor(() -> text(R.id.textView_version).equals("1"));
        assertEquals("SPD | SENSOR", text(R.id.textView_product_name));
    }

    @Test
    public void switchWritesTheCommandsAndEndsInSwitchFinish() throws Exception {
        sensor("SPD-7");
        open();
        mActivity.findViewById(R.id.layout_switch_cad).performClick();
        // The switching dialog shows at once on the tap, before any command completes.
        assertTrue(showing(R.string.switching));
        waitFor(() -> showing(R.string.switch_finish));
        // Dismisses the finish dialog so that the second switch's dialog becomes the latest one.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        mActivity.findViewById(R.id.layout_switch_spd).performClick();
        waitFor(() -> showing(R.string.switch_finish));
        // Skipping the first two commands, each switch writes an empty command followed by code 2,
        // whichever slot is chosen.
        assertEquals(List.of(-1, 2, -1, 2), commandCodes().subList(2, 6));

        // With every GATT write now failing, the switching dialog is created but already dismissed
        // by the time the click returns.
        shadowOf(BleManager.getInstance().getBluetoothGatt(Data.getInstance().getDevices().get(0).getBleDevice()))
                .setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        mActivity.findViewById(R.id.layout_switch_cad).performClick();
        assertEquals(mActivity.getString(R.string.switching), dialog().getContentView().getText().toString());
        assertFalse(dialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife's click debounce (a static) enable clicks again
    }

    /** Starts the server stand-in, with no record, and points the app's server setting at it. */
    private void server() throws Exception {
        if (mServer != null) mServer.stop();
        mServer = ServerStandIn.start();
        // commit writes the setting synchronously, so the URL is in place before the upgrade check
        // runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(PreferenceHelper.KEY_SERVER_URL, mServer.baseUrl()).commit();
    }

    private void server(int versionCode) throws Exception {
        server();
        // The record offers spdcad firmware at the given versionCode, linked to s.zip on the same
        // server; the sensor reports version 7, so 7 reads as newest and 8 as an upgrade.
        mServer.addRecord("Firmware", "{\"spdcad\":{\"url\":\"" + mServer.fileUrl("s.zip") + "\",\"versionCode\":" + versionCode + "}}");
        mServer.putFile("s.zip", ZIP);
    }

    /** The next service the app starts: the DFU upload. */
    private Intent dfuStarted() throws Exception {
        // Waits for the start and then takes it off the queue, so a later call sees only a later
        // start, as the retry test needs.
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the screen on a sensor (its bootloader advertises as BRANOLIN-DFU), the server offering that version. */
    private void openWithServer(int versionCode) throws Exception {
        sensor("SPD-7");
        mSensor.version = 7;
        open();
        server(versionCode);
    }

    /** Taps upgrade, confirms, and returns the DFU start after download, 0x01 and the scan. */
    private Intent upgrade() throws Exception {
        mActivity.findViewById(R.id.layout_upgrade).performClick();
        waitFor(() -> showing(R.string.start_dfu_confirm));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        return dfuStarted();
    }

    @Test
    public void anEmptyFirmwareListEndsTheCheckWithoutACrash() throws Exception {
        sensor("SPD-7");
        open();
        server();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would not fail the test by itself, so it is collected
        // here and asserted empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            mActivity.findViewById(R.id.layout_upgrade).performClick();
            // Done once the server has been asked and the checking dialog is gone; the sleep
            // leaves time for a late crash on another thread.
            waitFor(() -> !mServer.requests().isEmpty() && !dialog().isShowing());
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
        } finally {
            // Restored in finally, so a failed assertion still leaves the earlier handler for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void theSearchForABootloaderThatNeverAppearsEndsWithTheScreen() throws Exception {
        openWithServer(8);
        // The bootloader now advertises under another name, so the scan for BRANOLIN-DFU never
        // finds it.
        mSensor.dfuName = "OTHER-DFU";
        mActivity.findViewById(R.id.layout_upgrade).performClick();
        waitFor(() -> showing(R.string.start_dfu_confirm));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        // Destroying the screen while the scan runs, then advancing 11 s of looper time, must
        // leave no scan callback registered.
        mController.pause().stop().destroy();
        mController = null;
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void upgradeSaysNewestOrStartsDfuOnTheBootloaderWithTheDownloadedZip() throws Exception {
        openWithServer(7);
        mActivity.findViewById(R.id.layout_upgrade).performClick();
        // The checking dialog shows at once; the server's versionCode 7 equals the sensor's
        // version, so the check ends in firmware_newest.
        assertTrue(showing(R.string.check_newest_firmware));
        waitFor(() -> showing(R.string.firmware_newest));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        server(8);
        Intent started = upgrade();
        // The last command written before the DFU start has code 1.
        assertEquals(1, (int) commandCodes().get(commandCodes().size() - 1));
        assertEquals(mSensor.dfu().getMac(), started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("BRANOLIN-DFU", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The file handed to DfuService holds exactly the bytes the server served.
        assertArrayEquals(ZIP, Files.readAllBytes(new File(started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
        // While DFU starts, the preparing dialog stays up, the device stays in Data and the screen
        // stays open.
        assertTrue(showing(R.string.preparing_firmware));
        assertEquals(1, Data.getInstance().getDevices().size());
        assertFalse(mActivity.isFinishing());
    }

    /** Runs the DFU library's service on the intent as Android would (Robolectric only records the start). */
    private void runUpload(Intent intent) {
        mUploads.add(Robolectric.buildService(DfuService.class, intent).create().startCommand(0, 1));
    }

    @Test
    public void aFailedUploadIsRetriedOnceThenCantFindDfuRemovesTheDevice() throws Exception {
        openWithServer(8);
        // The library's upload of the empty ZIP fails, and the screen starts DfuService a second
        // time on the same bootloader address.
        runUpload(upgrade());
        Intent retry = dfuStarted();
        assertTrue(showing(R.string.preparing_firmware));
        assertEquals(mSensor.dfu().getMac(), retry.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        runUpload(retry);
        // After the second failure the screen gives up with cant_find_dfu; confirming it removes
        // the device from Data and finishes the screen.
        waitFor(() -> showing(R.string.cant_find_dfu));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Data.getInstance().getDevices().isEmpty());
        assertTrue(mActivity.isFinishing());
    }
}
