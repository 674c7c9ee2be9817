/*
 * Shows the connection state of the speed, cadence, heart-rate, power and trainer sensors and
 * routes taps to the search, per-sensor and help screens. On create it binds the views, registers
 * with the default EventBus and asks for location and storage permissions through
 * DeviceActivityPermissionsDispatcher before checking Bluetooth. initView reads every value from
 * the Data singleton. It runs on each resume and on each BluetoothEvent from the bus, so the rows
 * follow connects and disconnects while the screen is open.
 */
package com.branolin.ble.ui.activites;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.branolin.ble.Data;
import com.branolin.ble.R;
import com.branolin.ble.event.BluetoothEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Paired with DeviceActivityPermissionsDispatcher, which calls checkBluetooth only once all four
 * permissions listed on it are granted.
 */
@RuntimePermissions
public class DeviceActivity extends BaseActivity {

    private static final String TAG = DeviceActivity.class.getSimpleName();

    @BindView(R.id.textView_spd)
    TextView mTextViewSpd;
    @BindView(R.id.textView_spd_status)
    TextView mTextViewSpdStatus;
    @BindView(R.id.textView_cad)
    TextView mTextViewCad;
    @BindView(R.id.textView_cad_status)
    TextView mTextViewCadStatus;
    @BindView(R.id.textView_hr)
    TextView mTextViewHr;
    @BindView(R.id.textView_hr_status)
    TextView mTextViewHrStatus;
    @BindView(R.id.textView_power)
    TextView mTextViewPower;
    @BindView(R.id.textView_power_status)
    TextView mTextViewPowerStatus;
    @BindView(R.id.textView_trainer)
    TextView mTextViewTrainer;
    @BindView(R.id.textView_trainer_status)
    TextView mTextViewTrainerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Views are bound before registering with the bus, so no event can reach initView while
        // the TextView fields are still null.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        // mToolbar is inherited from BaseActivity. Installing it here lets getSupportActionBar on
        // the next line return this toolbar's bar.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When all four permissions are already held, checkBluetooth runs at once. Otherwise the
        // system dialog appears and its answer comes back through onRequestPermissionsResult.
        DeviceActivityPermissionsDispatcher.checkBluetoothWithPermissionCheck(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to
        // the previous screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    void checkBluetooth() {
        // The enable request is started only when the adapter is off, and no result is awaited
        // from it.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the dispatcher match its request code and call checkBluetooth
        // only if every permission was granted.
        DeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here, and not only in onCreate, picks up connections made while
        // SearchActivity or SensorActivity was on top.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus stops holding and calling a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each of the five rows follows one rule. When connected, it shows the sensor name from Data
     * and the connected string; otherwise it shows the generic sensor label and the no-connect
     * string. Both texts are set in every branch, so a row never keeps stale text from an earlier
     * state.
     */
    private void initView() {
        if (Data.getInstance().isSpdConnected()) {
            mTextViewSpd.setText(Data.getInstance().getSpdName());
            mTextViewSpdStatus.setText(R.string.connected);
        } else {
            mTextViewSpd.setText(R.string.speed_sensor);
            mTextViewSpdStatus.setText(R.string.no_connect);
        }

        if (Data.getInstance().isCadConnected()) {
            mTextViewCad.setText(Data.getInstance().getCadName());
            mTextViewCadStatus.setText(R.string.connected);
        } else {
            mTextViewCad.setText(R.string.cadence_sensor);
            mTextViewCadStatus.setText(R.string.no_connect);
        }

        if (Data.getInstance().isHrConnected()) {
            mTextViewHr.setText(Data.getInstance().getHrName());
            mTextViewHrStatus.setText(R.string.connected);
        } else {
            mTextViewHr.setText(R.string.hr_sensor);
            mTextViewHrStatus.setText(R.string.no_connect);
        }

        if (Data.getInstance().isPowerConnected()) {
            mTextViewPower.setText(Data.getInstance().getPowerName());
            mTextViewPowerStatus.setText(R.string.connected);
        } else {
            mTextViewPower.setText(R.string.power_sensor);
            mTextViewPowerStatus.setText(R.string.no_connect);
        }

        if (Data.getInstance().isTrainerConnected()) {
            mTextViewTrainer.setText(Data.getInstance().getTrainerName());
            mTextViewTrainerStatus.setText(R.string.connected);
        } else {
            mTextViewTrainer.setText(R.string.trainer_sensor);
            mTextViewTrainerStatus.setText(R.string.no_connect);
        }

    }

    /**
     * One handler serves seven layouts. Five open SensorActivity with the matching BluetoothEvent
     * device type under INTENT_DATA_TYPE, while add and help open their own screens.
     */
    @OnClick({R.id.layout_add, R.id.layout_speed, R.id.layout_cadence, R.id.layout_hr, R.id.layout_power, R.id.layout_trainer, R.id.layout_help})
    public void onClick(View view) {
        // Built before the switch but used only by the five sensor cases. For example, tapping
        // layout_power starts SensorActivity with DEVICE_TYPE_PWR.
        Intent intent = new Intent(this, SensorActivity.class);
        switch (view.getId()) {
            case R.id.layout_add:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.layout_speed:
                intent.putExtra(SensorActivity.INTENT_DATA_TYPE, BluetoothEvent.DEVICE_TYPE_SPD);
                startActivity(intent);
                break;
            case R.id.layout_cadence:
                intent.putExtra(SensorActivity.INTENT_DATA_TYPE, BluetoothEvent.DEVICE_TYPE_CAD);
                startActivity(intent);
                break;
            case R.id.layout_hr:
                intent.putExtra(SensorActivity.INTENT_DATA_TYPE, BluetoothEvent.DEVICE_TYPE_HR);
                startActivity(intent);
                break;
            case R.id.layout_power:
                intent.putExtra(SensorActivity.INTENT_DATA_TYPE, BluetoothEvent.DEVICE_TYPE_PWR);
                startActivity(intent);
                break;
            case R.id.layout_trainer:
                intent.putExtra(SensorActivity.INTENT_DATA_TYPE, BluetoothEvent.DEVICE_TYPE_TRAINER);
                startActivity(intent);
                break;
            case R.id.layout_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
        }
    }

    /**
     * Any BluetoothEvent, whatever its device type, redraws all five rows.
     */
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        initView();
    }
}
