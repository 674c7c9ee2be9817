/*
 * Runs firmware updates through the Nordic DFU library's base service, with SearchActivity as the
 * notification target and debug logging on.
 */
package com.branolin.ble.service;

import android.app.Activity;

import com.branolin.ble.ui.activites.SearchActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return SearchActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
