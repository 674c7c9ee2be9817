/*
 * Gates DeviceActivity.checkBluetooth behind two location and two external-storage permissions.
 * checkBluetoothWithPermissionCheck calls it directly when all four are held, and otherwise
 * requests them with code 0. onRequestPermissionsResult calls it only when a code-0 request
 * returns every permission granted, and ignores other codes. A denial leads to no further action.
 */
package com.branolin.ble.ui.activites;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DeviceActivityPermissionsDispatcher {
  private static final int REQUEST_CHECKBLUETOOTH = 0;

  private static final String[] PERMISSION_CHECKBLUETOOTH = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private DeviceActivityPermissionsDispatcher() {
  }

  static void checkBluetoothWithPermissionCheck(DeviceActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKBLUETOOTH)) {
      target.checkBluetooth();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKBLUETOOTH, REQUEST_CHECKBLUETOOTH);
    }
  }

  static void onRequestPermissionsResult(DeviceActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKBLUETOOTH:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.checkBluetooth();
      }
      break;
      default:
      break;
    }
  }
}
