/*
 * Tests DeviceActivity on Robolectric. The launcher must open it, and it must ask for permissions
 * before asking to turn Bluetooth on. Its five sensor rows must show slot names and states, follow
 * a connection, open their screens and refresh on resume. Each test calls Host.reset first and
 * reads state only through the views and the shadow activity.
 */
package com.branolin.ble.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.branolin.ble.Data;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    /**
     * NAMES, STATES, LABELS and ROWS are parallel in the order speed, cadence, heart rate, power,
     * trainer; index i is also the INTENT_DATA_TYPE that the row's click sends.
     */
    private static final int[] NAMES = {R.id.textView_spd, R.id.textView_cad, R.id.textView_hr, R.id.textView_power, R.id.textView_trainer};
    private static final int[] STATES = {R.id.textView_spd_status, R.id.textView_cad_status, R.id.textView_hr_status,
            R.id.textView_power_status, R.id.textView_trainer_status};
    private static final int[] LABELS = {R.string.speed_sensor, R.string.cadence_sensor, R.string.hr_sensor,
            R.string.power_sensor, R.string.trainer_sensor};
    private static final int[] ROWS = {R.id.layout_speed, R.id.layout_cadence, R.id.layout_hr, R.id.layout_power, R.id.layout_trainer};

    private DeviceActivity mActivity;

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, runs pending main-thread work, then takes the next started activity's intent,
     * consuming it, or null if none was started.
     */
    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void launcherAsksThePermissionsThenAsksToTurnBluetoothOn() throws Exception {
        Host.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(DeviceActivity.class.getName(), app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // Bluetooth is off so that, once permissions are granted, the activity has to ask to
        // enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mActivity = Robolectric.setupActivity(DeviceActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mActivity).getNextStartedActivity().getAction());
        // No second intent yet: the enable request must wait for the permission answer.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[n] fills with 0, which is PackageManager.PERMISSION_GRANTED, so every permission
        // is reported granted.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void rowsShowSlotsOpenTheirScreensAndRefresh() throws Exception {
        Host.reset();
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class).setup();
        mActivity = controller.get();
        for (int i = 0; i < NAMES.length; i++) {
            assertEquals(mActivity.getString(LABELS[i]), text(NAMES[i]));
            // Before any connection, every row shows its label and the not-connected text.
            assertEquals(mActivity.getString(R.string.no_connect), text(STATES[i]));
        }

        // A power meter connected through BleService shows on its BluetoothEvent.
        DeviceStandIn pm = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:21").advertise();
        Host.connect(pm);
        // The connection reaches the screen asynchronously, so the looper runs until the name
        // appears.
        Host.idleUntil(() -> "XPOWER-L".equals(text(R.id.textView_power)));
        assertEquals("XPOWER-L", text(R.id.textView_power));
        assertEquals(mActivity.getString(R.string.connected), text(R.id.textView_power_status));

        assertEquals(SearchActivity.class.getName(), click(R.id.layout_add).getComponent().getClassName());
        for (int i = 0; i < ROWS.length; i++) {
            Intent intent = click(ROWS[i]);
            assertEquals(SensorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i, intent.getIntExtra("INTENT_DATA_TYPE", -1));
        }
        assertEquals(HelpActivity.class.getName(), click(R.id.layout_help).getComponent().getClassName());

        // A slot changed while the screen was away shows on resume.
        controller.pause();
        // Cleared while paused; the next lines require resume to show the label and the no_connect
        // text again.
        Data.getInstance().clearPower();
        controller.resume();
        assertEquals(mActivity.getString(R.string.power_sensor), text(R.id.textView_power));
        assertEquals(mActivity.getString(R.string.no_connect), text(R.id.textView_power_status));
        controller.pause().stop().destroy();
        // After destroy, the activity must no longer be an EventBus subscriber.
        assertFalse(EventBus.getDefault().isRegistered(mActivity));
    }
}
