// Stand-in for the FastBle library, written from this app's callers (called members only): scan results, delivered on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Each device the first time the scan sees it. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Every device seen, once the scan ends (timed out or cancelled). */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
