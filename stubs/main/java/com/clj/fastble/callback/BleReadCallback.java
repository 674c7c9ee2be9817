// Stand-in for the FastBle library, written from this app's callers (called members only): a characteristic read, delivered on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
