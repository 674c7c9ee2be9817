/*
 * Gates SearchActivity.startBleService behind two location and two external-storage permissions.
 * startBleService runs directly when all four are held; otherwise they are requested with code 2.
 * On the result, only code 2 with every permission granted starts the service, and any other code
 * or a denial is ignored.
 */
package com.branolin.ble.ui.activites;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SearchActivityPermissionsDispatcher {
  /**
   * Differs from the codes 0 and 1 used by the other activities' dispatchers, so each result is
   * matched to its own request.
   */
  private static final int REQUEST_STARTBLESERVICE = 2;

  private static final String[] PERMISSION_STARTBLESERVICE = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private SearchActivityPermissionsDispatcher() {
  }

  static void startBleServiceWithPermissionCheck(SearchActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTBLESERVICE)) {
      target.startBleService();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTBLESERVICE, REQUEST_STARTBLESERVICE);
    }
  }

  static void onRequestPermissionsResult(SearchActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTBLESERVICE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.startBleService();
      }
      break;
      default:
      break;
    }
  }
}
