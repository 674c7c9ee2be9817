/*
 * Defines a no-argument callback that signals completion of some operation.
 */
package com.branolin.ble;

public interface BleDoneListener {
    public void done();
}
