/*
 * Supplies a fragment that only inflates fragment_device_info and holds no state or arguments;
 * newInstance just calls the constructor.
 */
package com.branolin.ble.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.branolin.ble.R;

public class DeviceInfoFragment extends Fragment {

    public static DeviceInfoFragment newInstance() {
        return new DeviceInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_device_info, container, false);
    }
}
