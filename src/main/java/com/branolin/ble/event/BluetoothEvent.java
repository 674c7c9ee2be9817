/*
 * Carries one Bluetooth notification as a mutable bag of optional fields. These are an action,
 * given either as an int code or as an ACTION value, an address or device, a device type, and
 * generic string, int and array payloads. Each constructor fills at most one action field, and
 * everything else is set afterwards through setters. Any field never set keeps its Java default:
 * 0, false or null.
 */
package com.branolin.ble.event;

import android.bluetooth.BluetoothDevice;

public class BluetoothEvent {

    /**
     * Codes for mDeviceType. Because an unset int is 0, an event whose type was never set reads as
     * DEVICE_TYPE_SPD.
     */
    public static final int DEVICE_TYPE_SPD = 0;
    public static final int DEVICE_TYPE_CAD = 1;
    public static final int DEVICE_TYPE_HR = 2;
    public static final int DEVICE_TYPE_PWR = 3;
    public static final int DEVICE_TYPE_TRAINER = 4;

    private BluetoothDevice mBluetoothDevice;

    /**
     * mAction and mACTION are separate. Setting one leaves the other at 0 or null, so readers must
     * check whichever one the sender filled.
     */
    private int mAction;
    private String mAddress;
    private ACTION mACTION;
    private String mString;
    private int mInt;
    private int mInt2;
    private int mIntValue;
    /**
     * Array payloads are stored by reference: each setter keeps the caller's array, so later
     * writes to it show through the getter.
     */
    private byte[] mBytes;
    private int[] mInts;
    private float[] mFloats;

    private int mDeviceType;
    private boolean exist;

    public BluetoothEvent() {
    }

    public BluetoothEvent(int mAction) {
        this.mAction = mAction;
    }

    public BluetoothEvent(ACTION mACTION) {
        this.mACTION = mACTION;
    }

    public String getString() {
        return mString;
    }

    public void setString(String mString) {
        this.mString = mString;
    }

    public ACTION getACTION() {
        return mACTION;
    }

    public void setACTION(ACTION mACTION) {
        this.mACTION = mACTION;
    }

    public int getInt() {
        return mInt;
    }

    public void setInt(int mInt) {
        this.mInt = mInt;
    }

    public int getInt2() {
        return mInt2;
    }

    public void setInt2(int mInt2) {
        this.mInt2 = mInt2;
    }

    public float[] getFloats() {
        return mFloats;
    }

    public void setFloats(float[] mFloats) {
        this.mFloats = mFloats;
    }

    public int[] getInts() {
        return mInts;
    }

    public void setInts(int[] mInts) {
        this.mInts = mInts;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public void setIntValue(int mIntValue) {
        this.mIntValue = mIntValue;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int mAction) {
        this.mAction = mAction;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] mBytes) {
        this.mBytes = mBytes;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    /**
     * Enum form of the action, set by the ACTION constructor or setACTION(). getACTION() returns
     * null for events built with the int or no-arg constructor.
     */
    public enum ACTION {
        DEVICE_CONNECT,
        DEVICE_CONNECT_FAILURE,
        DEVICE_DISCONNECT,
        DEVICE_RECONNECT,
        DEVICE_ON_CONNECTED,
        DEVICE_ON_DISCONNECTED,
    }
}
