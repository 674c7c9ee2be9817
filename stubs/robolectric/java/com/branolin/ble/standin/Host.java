// Test host helpers: the parts the Android system plays around the app under Robolectric.
//   Host.reset()          in @Before: destroys the services started by earlier tests, a fresh Data
//                         singleton, a fresh default EventBus and BleManager set to this test's
//                         application, with no scan or connection, and ButterKnife's click
//                         debounce re-enabled (Robolectric keeps statics).
//   Host.startServices()  creates and starts every service the app asked for (Robolectric only
//                         records startService calls); returns them.
//   Host.connect(device)  connects an advertising device as a tap on SearchActivity's found list does.
//   Host.idleUntil(cond)  runs the main looper until cond holds (work from other threads), 10 s max.
package com.branolin.ble.standin;

import android.app.Service;
import android.content.Intent;

import com.branolin.ble.Data;
import com.branolin.ble.event.BluetoothEvent;
import com.branolin.ble.service.BleService;
import com.clj.fastble.BleManager;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    private Host() {
    }

    public static void reset() throws Exception {
        for (ServiceController<? extends Service> controller : sServices) {
            controller.destroy();
        }
        sServices.clear();
        ReflectionHelpers.setStaticField(Class.forName("com.branolin.ble.Data$SingletonHolder"), "instance", new Data());
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    @SuppressWarnings("unchecked")
    public static List<Service> startServices() throws Exception {
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            sServices.add(controller);
            started.add(controller.get());
        }
        return started;
    }

    /**
     * A DEVICE_CONNECT event for the device to BleService, started first as SearchActivity starts it
     * unless a started service is running already; waits for the link.
     */
    public static void connect(DeviceStandIn device) throws Exception {
        if (sServices.isEmpty()) {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), BleService.class));
            startServices();
        }
        BluetoothEvent event = new BluetoothEvent(BluetoothEvent.ACTION.DEVICE_CONNECT);
        event.setBluetoothDevice(device.getDevice());
        EventBus.getDefault().post(event);
        idleUntil(device::isConnected);
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
