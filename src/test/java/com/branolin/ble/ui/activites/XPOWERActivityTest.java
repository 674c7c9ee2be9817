package com.branolin.ble.ui.activites;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branolin.ble.ByteUtils;
import com.branolin.ble.Data;
import com.branolin.ble.PreferenceHelper;
import com.branolin.ble.R;
import com.branolin.ble.model.Device;
import com.branolin.ble.service.DfuService;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;
import com.branolin.ble.standin.ServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XPOWERActivityTest {
    /**
     * Robolectric's application, used here for intents, preferences, the clipboard and the record
     * of started services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DeviceStandIn mPm;
    private ServerStandIn mServer;
    private ActivityController<XPOWERActivity> mController;
    private XPOWERActivity mActivity;

    /**
     * Static because JUnit makes a new instance for each test, so the counter keeps climbing
     * across tests and no device() call in a run reuses an earlier MAC; the first call gives
     * C0:00:00:00:01:01.
     */
    private static int sMac;

    /** A power meter named so, connected through BleService as the program connects it. */
    private DeviceStandIn device(String name) throws Exception {
        // Destroys the screen left by an earlier device() call in the same test, as the loop in
        // theUpgradeEntryFollowsTheTypeAndTheHardwareSdk needs, before Host.reset drops the old
        // meter.
        if (mController != null) mController.pause().stop().destroy();
        Host.reset();
        mPm = DeviceStandIn.powerMeter(name, String.format("C0:00:00:00:01:%02X", ++sMac)).advertise();
        Host.connect(mPm);
        // Returns only once Data lists exactly one device, so open() can always ask for index 0.
        waitFor(() -> Data.getInstance().getDevices().size() == 1);
        return mPm;
    }

    /** Opens the screen on Data's first device as the list does; waits for the loading chain's end. */
    private XPOWERActivity open() throws Exception {
        mController = Robolectric.buildActivity(XPOWERActivity.class, new Intent(mApp, XPOWERActivity.class)
                .putExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, 0)).setup();
        mActivity = mController.get();
        // A meter named XPOWER-DFU is not waited on, since the DFU test expects its dialog to stay
        // up and the device to leave Data. For any other name the condition is polled until
        // notifyOffset returns 1 and the latest dialog is closed; each poll calls notifyOffset(0,
        // 0) again.
        if (!mPm.getName().equals("XPOWER-DFU")) waitFor(() -> mPm.notifyOffset(0, 0) == 1 && !dialog().isShowing());
        return mActivity;
    }

    /** Starts the server stand-in, points the app's server setting at it and stores one Firmware record. */
    private void server(String... entries) throws Exception {
        // One server per test instance; later calls in the same test only add files and records to
        // it.
        if (mServer == null) mServer = ServerStandIn.start();
        // commit() writes synchronously, so the server URL is stored before any later step reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(PreferenceHelper.KEY_SERVER_URL, mServer.baseUrl()).commit();
        StringBuilder record = new StringBuilder();
        // entries come in triples of record key, file name and versionCode, so their count must be
        // a multiple of three or entries[i + 2] throws. Each file's content is its own name's
        // bytes, which lets a test read the downloaded zip back as its name. For ("xpowerNewSdk",
        // "new.zip", "13") the record is {"xpowerNewSdk":{"url":"<fileUrl of
        // new.zip>","versionCode":13}}.
        for (int i = 0; i < entries.length; i += 3) {
            mServer.putFile(entries[i + 1], entries[i + 1].getBytes());
            record.append(i == 0 ? "{" : ",").append('"').append(entries[i]).append("\":{\"url\":\"")
                    .append(mServer.fileUrl(entries[i + 1])).append("\",\"versionCode\":").append(entries[i + 2]).append('}');
        }
        // With no entries, no Firmware record is added, so a test can point the app at the server
        // and add its own records, as the factory tests do.
        if (entries.length > 0) mServer.addRecord("Firmware", record + "}");
    }

    @After
    public void tearDown() {
        // Runs main-looper work still pending from the test before the screen is destroyed and the
        // server stopped.
        idle();
        if (mController != null) mController.pause().stop().destroy();
        if (mServer != null) mServer.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        Host.idleUntil(condition);
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A tap; idling lets ButterKnife's debouncing (a static flag) re-enable clicks. */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * True only when the latest dialog is showing and its content text equals the string resource;
     * a dialog with no content view gives false.
     */
    private boolean showing(int resId) {
        MaterialDialog d = dialog();
        return d != null && d.isShowing() && d.getContentView() != null
                && mActivity.getString(resId).contentEquals(d.getContentView().getText());
    }

    /** Taps a row of the latest list dialog. */
    private void choose(int position) {
        // A RecyclerView binds only the rows in view, so the test scrolls to the row and idles to
        // lay it out first; without this, findViewHolderForAdapterPosition can return null for a
        // far row such as 5.
        dialog().getRecyclerView().scrollToPosition(position);
        idle();
        dialog().getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
    }

    private void input(String text) {
        dialog().getInputEditText().setText(text);
        press(DialogAction.POSITIVE);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // Keeps each command's first byte as an unsigned value, so 0x75 stays 117 and does not
        // turn negative, and uses -1 for a zero-length command, which
        // moreChangesIdSpiderTypeAndRightSideType expects.
        for (byte[] c : mPm.commands()) codes.add(c.length > 0 ? c[0] & 0xFF : -1);
        return codes;
    }

    private List<Integer> lastCodes(int n) {
        List<Integer> codes = codes();
        // Throws when fewer than n commands were received.
        return codes.subList(codes.size() - n, codes.size());
    }

    @Test
    public void openShowsTheDeviceAnswersLiveValuesAndClosesOnDisconnect() throws Exception {
        DeviceStandIn pm = device("XPOWER-S");
        pm.spiderType = 1;
        pm.adjust = 105;
        pm.dac = 99;
        pm.setBattery(87);
        pm.setRssi(-61);
        open();
        assertEquals("XPOWER-S | POWER METER", text(R.id.textView_product_name));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_spider_type).getVisibility());
        assertEquals("1", text(R.id.textView_spider_type));
        assertEquals("0", text(R.id.textView_right_side_type));
        assertEquals("105%", text(R.id.textView_power_adjust));
        assertEquals("87%", text(R.id.textView_battery));
        assertEquals("12", text(R.id.textView_version));
        assertEquals("99", text(R.id.textView_dac));
        assertEquals("1.2", text(R.id.textView_hardware_version));
        waitFor(() -> text(R.id.textView_signal).equals("-61"));

        // Two power events one revolution and 1024 ticks apart give 1 revolution per second, so
        // cadence 60; left balance 45 shows as 45 : 55.
        pm.notifyPower(250, 45, 10, 1024);
        pm.notifyPower(260, 45, 11, 2048);
        pm.notifyOffset(-7, 30);
        idle();
        assertEquals("260", text(R.id.textView_power));
        assertEquals("60", text(R.id.textView_cadence));
        assertEquals("45 : 55", text(R.id.textView_balance));
        assertEquals("-7", text(R.id.textView_offset));
        // Zero flag bytes, then power 200 read low byte first; the earlier balance must stay on
        // screen.
        pm.notify(DeviceStandIn.POWER_MEASUREMENT, new byte[]{0, 0, (byte) 200, 0}); // no balance data
        idle();
        assertEquals("200", text(R.id.textView_power));
        assertEquals("45 : 55", text(R.id.textView_balance));

        pm.disconnect();
        // The disconnect is expected to finish the screen with a toast; the test then destroys it
        // by hand so it can check that it left EventBus.
        waitFor(() -> mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.device_disconnected), toast());
        mController.pause().stop().destroy();
        mController = null;
        assertFalse(EventBus.getDefault().isRegistered(mActivity));
    }

    @Test
    public void aDeviceInDfuModeShowsTheDialogAndLeavesTheList() throws Exception {
        device("XPOWER-DFU");
        open();
        assertTrue(showing(R.string.this_is_dfu_mode));
        assertTrue(Data.getInstance().getDevices().isEmpty());
        waitFor(() -> !mPm.isConnected());
    }

    @Test
    public void setBleProtocolWritesTheChosenProtocol() throws Exception {
        device("XPOWER-L");
        open();
        click(R.id.layout_set_ble);
        choose(2);
        // Row 2 is expected to send one command starting 0x02 and leave the meter on protocol 2.
        waitFor(() -> lastCodes(1).equals(List.of(0x02)));
        assertEquals(2, mPm.protocol);
        assertEquals(mActivity.getString(R.string.setting_success), toast());
    }

    @Test
    public void powerAdjustSendsThePickedPercentage() throws Exception {
        device("XPOWER-L");
        open();
        click(R.id.layout_adjust);
        idle();
        View picker = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("number_dialog")).getView();
        // Three key taps on the number picker are expected to enter 110, which Done sends as the
        // power adjust.
        int[][] keys = {{R.id.first, R.id.key_left}, {R.id.first, R.id.key_left}, {R.id.fourth, R.id.key_middle}};
        for (int[] key : keys) picker.findViewById(key[0]).findViewById(key[1]).performClick();
        picker.findViewById(R.id.done_button).performClick();
        waitFor(() -> showing(R.string.setting_success));
        assertEquals(110, mPm.adjust);
    }

    @Test
    public void calibrationShowsTheDeviceAnswerAndDacCalibrationRunsOnLongPress() throws Exception {
        device("XPOWER-L");
        open();
        click(R.id.layout_calibration);
        waitFor(() -> showing(R.string.calibrating));
        waitFor(() -> showing(R.string.calibration_success));

        // With calibrationOk false, the same tap must end in the failure dialog.
        mPm.calibrationOk = false;
        click(R.id.layout_calibration);
        waitFor(() -> showing(R.string.calibration_failure));

        mPm.calibrationOk = true;
        mPm.dac = 120;
        // The long press asks for confirmation first; after POSITIVE the screen must show the
        // meter's new DAC, 120.
        mActivity.findViewById(R.id.layout_calibration).performLongClick();
        press(DialogAction.POSITIVE);
        waitFor(() -> text(R.id.textView_dac).equals("120"));
        assertTrue(showing(R.string.calibration_success));
        // The last seven first bytes, in the order the DAC calibration is expected to send them.
        assertEquals(List.of(0x08, 0x38, 0x08, 0x38, 0x05, 0x38, 0x34), lastCodes(7));
    }

    @Test
    public void pairWritesTheRightSideIdHighByteFirst() throws Exception {
        device("2XPOWER-L");
        open();
        click(R.id.layout_pair);
        // 4660 is 0x1234 (18 × 256 + 52), so the command is 0x40 followed by 0x12 and then 0x34.
        input("4660");
        waitFor(() -> mPm.id == 4660);
        assertArrayEquals(new byte[]{0x40, 0x12, 0x34}, mPm.commands().get(mPm.commands().size() - 1));
        assertEquals(mActivity.getString(R.string.setting_success), toast());
    }

    @Test
    public void moreChangesIdSpiderTypeAndRightSideType() throws Exception {
        device("XPOWER-R");
        open();
        click(R.id.layout_more);
        choose(0);
        input("321");
        waitFor(() -> mPm.id == 321);
        assertEquals("CHANGE ID SUCCESS", toast());
        // Advances the main looper clock by 500 ms so that work posted with a delay after the id
        // change runs; a command starting 0x02 is expected next.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> lastCodes(1).equals(List.of(0x02)));

        mPm.spiderType = 1;
        click(R.id.layout_more);
        choose(2);
        waitFor(() -> text(R.id.textView_spider_type).equals("1"));
        // A zero-length command (-1) and then one starting 0x75 are expected when the spider type
        // is refreshed.
        assertEquals(List.of(-1, 0x75), lastCodes(2));

        click(R.id.layout_more);
        choose(4);
        waitFor(() -> text(R.id.textView_right_side_type).equals("1"));
        assertEquals(1, mPm.rightSideType);
        assertEquals(mActivity.getString(R.string.setting_success), toast());
    }

    @Test
    public void upgradeDownloadsTheNewerFirmwareAndStartsDfuOnTheBootloader() throws Exception {
        device("XPOWER-L");
        open();
        // Both Firmware entries carry versionCode 13; for this XPOWER-L the test expects the
        // xpowerNewSdk file, new.zip, to be downloaded.
        server("xpowerNewSdk", "new.zip", "13", "xpowerOldSdk", "old.zip", "13");
        click(R.id.layout_upgrade);
        waitFor(() -> showing(R.string.start_dfu_confirm));
        press(DialogAction.POSITIVE);
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent dfu = shadowOf(mApp).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(mPm.dfu().getMac(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String zip = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        assertEquals(new File(mActivity.getExternalCacheDir(), "branolin.zip").getPath(), zip);
        assertEquals("new.zip", new String(Files.readAllBytes(new File(zip).toPath())));
        assertEquals(0x01, (int) lastCodes(1).get(0));
        assertTrue(showing(R.string.preparing_firmware));
    }

    @Test
    public void anEqualVersionIsNewestAndALongPressForcesTheChosenType() throws Exception {
        // version is set before open(), so the screen reads 13; that equals the server's
        // versionCode 13, and the screen must report the firmware as newest.
        device("XPOWER-L").version = 13;
        open();
        server("xpowerNewSdk", "new.zip", "13", "xpower_s", "s.zip", "2");
        click(R.id.layout_upgrade);
        waitFor(() -> showing(R.string.firmware_newest));
        mActivity.findViewById(R.id.layout_upgrade).performLongClick();
        // Row 5 of the type list is expected to pick the xpower_s entry even though the device is
        // an XPOWER-L.
        choose(5);
        waitFor(() -> showing(R.string.start_dfu_confirm));
        assertEquals(mServer.fileUrl("s.zip"), mActivity.url);
    }

    @Test
    public void theUpgradeEntryFollowsTheTypeAndTheHardwareSdk() throws Exception {
        server("xpowerNewSdk", "new.zip", "13", "xpowerOldSdk", "old.zip", "13", "xpower_r", "r.zip", "13",
                "x2xpowerLNewSdk", "2l.zip", "13", "x2xpowerROldSdk", "2ro.zip", "13", "xpower_s_gen2", "gen2.zip", "13");
        // Each case gives the device name, the newSdk flag, the hardware version text expected
        // (1.2 when newSdk, else 1.1) and the zip the upgrade must choose.
        String[][] cases = {{"XPOWER-L", "0", "1.1", "old.zip"}, {"XPOWER-R", "1", "1.2", "r.zip"},
                {"2XPOWER-L", "1", "1.2", "2l.zip"}, {"2XPOWER-R", "0", "1.1", "2ro.zip"}};
        for (String[] c : cases) {
            // newSdk is set after the connection but before open(), so the screen reads the value
            // chosen here.
            device(c[0]).newSdk = c[1].equals("1");
            open();
            assertEquals(c[2], text(R.id.textView_hardware_version));
            click(R.id.layout_upgrade);
            waitFor(() -> showing(R.string.start_dfu_confirm));
            assertEquals(mServer.fileUrl(c[3]), mActivity.url);
        }
        // No name is typed XPOWER_S_GEN2 today; a device of that type checks its own entry.
        device("XPOWER-S");
        Data.getInstance().getDevices().get(0).setType(Device.TYPE.XPOWER_S_GEN2);
        open();
        click(R.id.layout_upgrade);
        waitFor(() -> showing(R.string.start_dfu_confirm));
        assertEquals(mServer.fileUrl("gen2.zip"), mActivity.url);
    }

    @Test
    public void factorySettingsWriteTheRecordOfTheIdAndGetInfoReadsThemBack() throws Exception {
        device("XPOWER-L");
        open();
        server();
        // Two Factory records are stored; only the one whose id matches the typed 4660 is expected
        // to be written.
        mServer.addRecord("Factory", "{\"id\":1,\"dac\":1}");
        mServer.addRecord("Factory", "{\"id\":4660,\"coefficient\":1100,\"lowTemp\":5,\"lowTempCoefficient\":3,"
                + "\"highTemp\":45,\"highTempCoefficient\":4,\"middleTemp\":26,\"dac\":90,\"factoryAdjust\":98,\"backCoefficient\":1200}");
        mActivity.findViewById(R.id.imageView_solid).performLongClick();
        press(DialogAction.POSITIVE);
        input("4660");
        waitFor(() -> showing(R.string.setting_success));
        // The nine commands, in order, expected from writing that record.
        assertEquals(List.of(0x40, 0x40, 0x44, 0x42, 0x43, 0x45, 0x41, 0x46, 0x48), lastCodes(9));

        mActivity.findViewById(R.id.imageView_solid).performLongClick();
        press(DialogAction.NEUTRAL);
        // NEUTRAL starts the read-back; the test waits until the latest dialog has an input field.
        waitFor(() -> dialog().getInputEditText() != null);
        // The expected JSON has adc, zeroTemp and deviceType, which the stored record lacks, and a
        // different key order, so it is not the record's text echoed back.
        String json = "{\"id\":4660,\"coefficient\":1100,\"lowTemp\":5,\"lowTempCoefficient\":3,\"middleTemp\":26,"
                + "\"backCoefficient\":1200,\"dac\":90,\"adc\":2048,\"highTemp\":45,\"highTempCoefficient\":4,"
                + "\"factoryAdjust\":98,\"zeroTemp\":20,\"deviceType\":0}";
        assertEquals(json, dialog().getContentView().getText().toString());
        // POSITIVE is expected to copy the shown JSON to the clipboard.
        press(DialogAction.POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(json, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cadenceIsMeasuredFromTheLastEventIgnoresARepeatedTimeAndWrapsThe16BitTime() throws Exception {
        device("XPOWER-L");
        open();
        // Revolutions, event time (1/1024 s), shown cadence: 683 ticks across the wrap give 89.96 rpm.
        int[][] samples = {{300, 63976, 0}, {302, 65000, 120}, {302, 65000, 0}, {303, 147, 89}, {304, 1171, 60}};
        // The repeated time 65000 must show 0 rather than keep 120, and the next step is measured
        // from 65000. 1024 ticks for one revolution give 60, and 89.96 shows as 89, so the shown
        // cadence is truncated.
        for (int[] s : samples) {
            mPm.notifyPower(100, 50, s[0], s[1]);
            idle();
            assertEquals(String.valueOf(s[2]), text(R.id.textView_cadence));
        }
    }

    @Test
    public void commandsSendHighByteFirstAndMeasurementsReadLowByteFirst() {
        // intToByteArray puts the low byte first in a four-byte array, so 0x1234 gives 34 12 00
        // 00. bytes2ToInt reads two bytes low first and unsigned, so FF FF is 65535, not -1.
        // byte2hex prints the bytes in array order.
        byte[] b = ByteUtils.intToByteArray(0x1234);
        assertArrayEquals(new byte[]{0x34, 0x12, 0, 0}, b);
        assertEquals(0x1234, ByteUtils.bytes2ToInt(new byte[]{b[0], b[1]}));
        assertEquals(65535, ByteUtils.bytes2ToInt(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals("3412", ByteUtils.byte2hex(new byte[]{b[0], b[1]}));
    }

    @Test
    public void anEmptyOrNonNumberIdOrAnIdWithoutFactoryRecordIsRefused() throws Exception {
        device("XPOWER-L");
        open();
        server();
        click(R.id.layout_pair);
        // An empty id is refused with a toast, and 12a is not a number. 4660 has no Factory record
        // on this test's server, so no 0x40 command may reach the meter.
        input("");
        assertEquals(mActivity.getString(R.string.setting_failure), toast());
        mActivity.findViewById(R.id.imageView_solid).performLongClick();
        press(DialogAction.POSITIVE);
        input("12a");
        assertEquals("failure", dialog().getContentView().getText().toString());
        mActivity.findViewById(R.id.imageView_solid).performLongClick();
        press(DialogAction.POSITIVE);
        input("4660");
        waitFor(() -> dialog().isShowing() && "failure".contentEquals(dialog().getContentView().getText()));
        assertFalse(codes().contains(0x40));
    }
}
