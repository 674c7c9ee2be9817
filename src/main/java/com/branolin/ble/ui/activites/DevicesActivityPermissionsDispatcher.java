/*
 * Gates DevicesActivity.getPermission behind coarse and fine location and external-storage write
 * permission. getPermission is called straight away when all three are held; otherwise they are
 * requested with code 1. On the result, only code 1 with every permission granted leads to
 * getPermission; other codes and any denial do nothing.
 */
package com.branolin.ble.ui.activites;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DevicesActivityPermissionsDispatcher {
  private static final int REQUEST_GETPERMISSION = 1;

  private static final String[] PERMISSION_GETPERMISSION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private DevicesActivityPermissionsDispatcher() {
  }

  static void getPermissionWithPermissionCheck(DevicesActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETPERMISSION)) {
      target.getPermission();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_GETPERMISSION, REQUEST_GETPERMISSION);
    }
  }

  static void onRequestPermissionsResult(DevicesActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETPERMISSION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.getPermission();
      }
      break;
      default:
      break;
    }
  }
}
