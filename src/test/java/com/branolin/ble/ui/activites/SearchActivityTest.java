/*
 * Exercises SearchActivity's two device lists with DeviceStandIn devices. The tests cover
 * permission requests that gate the BleService start, found rows, connecting and reconnecting by
 * tap, connected rows that open the matching device screen, and the dialog for a failed connect.
 * setUp resets Host and subscribes the test to EventBus, so each BluetoothEvent received is
 * recorded in mEvents in order. launch() grants the permissions before setup and then starts the
 * Host services, while the first test goes through the permission request itself.
 */
package com.branolin.ble.ui.activites;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.branolin.ble.Data;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.service.BleService;
import com.branolin.ble.standin.DeviceStandIn;
import com.branolin.ble.standin.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.branolin.ble.event.BluetoothEvent.ACTION.DEVICE_CONNECT;
import static com.branolin.ble.event.BluetoothEvent.ACTION.DEVICE_ON_CONNECTED;
import static com.branolin.ble.event.BluetoothEvent.ACTION.DEVICE_RECONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Actions of every BluetoothEvent received, in arrival order.
     */
    private final List<BluetoothEvent.ACTION> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(BluetoothEvent event) {
        mEvents.add(event.getACTION());
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading the on-screen child, and
        // joins name, detail and signal with " / ".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView_name)).getText() + " / "
                + ((TextView) row.findViewById(R.id.textView_detail)).getText() + " / "
                + ((TextView) row.findViewById(R.id.textView_signal)).getText();
    }

    private static String state(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView_status)).getText().toString();
    }

    private SearchActivity launch() throws Exception {
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        // Host starts the services after setup; the main looper is then drained so posted work
        // settles before the lists are read.
        Host.startServices();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startAsksPermissionsThenStartsBleServiceAndScans() {
        DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise();
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Before permission is granted, no service has started.
        assertNull(shadowOf(mApp).peekNextStartedService());

        shadowOf(mApp).grantPermissions(PERMISSIONS);
        // Four zeros are PERMISSION_GRANTED, one for each of the four permissions.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[4]);
        ShadowLooper.idleMainLooper();

        assertEquals(BleService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        // A found row shows the name, the address as detail and an empty signal.
        assertEquals("XPOWER-L / C0:00:00:00:00:01 / ", row(activity.findViewById(R.id.listView_found), 0));
    }

    @Test
    public void tappingFoundDevicesConnectsThemAndConnectedRowsOpenTheirScreens() throws Exception {
        DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise().setRssi(-42);
        SearchActivity activity = launch();
        DeviceStandIn.spdCad("SPD-1", "C0:00:00:00:00:03").advertise();
        ShadowLooper.idleMainLooper();
        ListView found = activity.findViewById(R.id.listView_found);
        // Tapping both found rows connects both; the events show both connects requested before
        // either completes.
        shadowOf(found).performItemClick(0);
        shadowOf(found).performItemClick(1);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(DEVICE_CONNECT, DEVICE_CONNECT, DEVICE_ON_CONNECTED, DEVICE_ON_CONNECTED), mEvents);
        ListView connected = activity.findViewById(R.id.listView_connected);
        // Connected rows show the name, and the product label as detail.
        assertTrue(row(connected, 0).startsWith("XPOWER-L / XPOWER-L | POWER METER / "));
        assertTrue(row(connected, 1).startsWith("SPD-1 / SPD | SENSOR / "));
        assertEquals("XPOWER-L", Data.getInstance().getPowerName());
        assertTrue(Data.getInstance().isSpdConnected());
        Host.idleUntil(() -> Data.getInstance().getDevices().get(0).getSignal() == -42);
        // After Data holds the new signal, 5 s of looper time pass before the on-screen child, not
        // a fresh adapter view, is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("-42", ((TextView) connected.getChildAt(0).findViewById(R.id.textView_signal)).getText().toString());

        shadowOf(connected).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SPDCADActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the row position as device index: the SPD row at position 1 opens
        // SPDCADActivity, and the power meter row opens XPOWERActivity.
        assertEquals(1, intent.getIntExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, -1));
        shadowOf(connected).performItemClick(0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(XPOWERActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra(XPOWERActivity.INTENT_DATA_DEVICE_INDEX, -1));
    }

    @Test
    public void connectedRowsShowTheirStateADroppedOneReconnectsOnTapAndOneWithoutTypeOpensNothing() throws Exception {
        DeviceStandIn pm = DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise();
        SearchActivity activity = launch();
        Host.connect(pm);
        Host.connect(DeviceStandIn.powerMeter("XPIDER-5", "C0:00:00:00:00:02").advertise());
        ListView connected = activity.findViewById(R.id.listView_connected);
        shadowOf(connected).performItemClick(1);
        // The second power meter's row opens no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pm.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.disconnected), state(connected, 0));
        shadowOf(connected).performItemClick(0);
        // Tapping the disconnected row reconnects it instead of opening its screen; one more event
        // arrives after the reconnect event.
        Host.idleUntil(() -> Data.getInstance().getDevices().get(0).isConnect());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(DEVICE_RECONNECT, mEvents.get(mEvents.size() - 2));
        assertEquals(activity.getString(R.string.connected), state(connected, 0));
    }

    @Test
    public void failedConnectShowsItsDescription() throws Exception {
        // A device that refuses connections makes the tap end in a failed connect.
        DeviceStandIn.powerMeter("XPOWER-L", "C0:00:00:00:00:01").advertise().connectable = false;
        SearchActivity activity = launch();
        shadowOf((ListView) activity.findViewById(R.id.listView_found)).performItemClick(0);
        ShadowLooper.idleMainLooper();

        // The dialog shows the connect failure with its GATT status, and no device is added to
        // Data.
        assertEquals("connect failed, gatt status 133", ((MaterialDialog) activity.getDialog()).getContentView().getText().toString());
        assertTrue(Data.getInstance().getDevices().isEmpty());
    }
}
