/*
 * Holds one BLE device's state as a mutable bean that Android can pass between components as a
 * Parcelable. writeToParcel flattens every field into a Parcel. The protected Parcel constructor,
 * reached through CREATOR, reads them back in the same sequence. The type is stored as the enum
 * constant's name and becomes a TYPE again only when getType runs.
 */
package com.branolin.ble.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clj.fastble.data.BleDevice;

public class Device implements Parcelable {
    private int mSignal;
    private float mValue1;
    private float mValue2;
    private BleDevice mBleDevice;
    private boolean mConnect;
    /**
     * Name of a TYPE constant, or null until setType is called.
     */
    private String mType;
    private String mDeviceName;
    private String mDeviceAddress;
    private int mBattery;
    private String mProductName;
    public enum TYPE {XPOWER, XPOWER_R, XPOWER_GREEN, DUAL_XPOWER_L, DUAL_XPOWER_R, XPOWER_S, XPOWER_S_GEN2, TRAINER, SPD, CAD, DFU, ZEE}

    public int getSignal() {
        return mSignal;
    }

    public void setSignal(int mSignal) {
        this.mSignal = mSignal;
    }

    public float getValue1() {
        return mValue1;
    }

    public void setValue1(float mValue1) {
        this.mValue1 = mValue1;
    }

    public float getValue2() {
        return mValue2;
    }

    public void setValue2(float mValue2) {
        this.mValue2 = mValue2;
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }

    public boolean isConnect() {
        return mConnect;
    }

    public void setConnect(boolean connect) {
        this.mConnect = connect;
    }

    public TYPE getType() {
        // valueOf throws NullPointerException while mType is null and IllegalArgumentException for
        // a name with no matching constant, so setType must run before this.
        return TYPE.valueOf(mType);
    }

    public void setType(TYPE type) {
        // An enum's toString gives its constant name, so TYPE.SPD is stored as "SPD". A null
        // argument throws here.
        this.mType = type.toString();
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        this.mBattery = battery;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public Device() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in Device(Parcel) field for field. Swapping two
        // writes of the same kind, such as the battery and signal ints, would silently swap those
        // values on the receiving side.
        dest.writeString(this.mType);
        dest.writeString(this.mDeviceName);
        dest.writeString(this.mDeviceAddress);
        dest.writeInt(this.mBattery);
        dest.writeInt(this.mSignal);
        dest.writeString(this.mProductName);
        // The boolean goes out as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.mConnect ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mBleDevice, flags);
        dest.writeFloat(this.mValue1);
        dest.writeFloat(this.mValue2);
    }

    protected Device(Parcel in) {
        this.mType = in.readString();
        this.mDeviceName = in.readString();
        this.mDeviceAddress = in.readString();
        this.mBattery = in.readInt();
        this.mSignal = in.readInt();
        this.mProductName = in.readString();
        this.mConnect = in.readByte() != 0;
        // The BleDevice class loader is passed so the nested object's class can be resolved when
        // the Parcel is read.
        this.mBleDevice = in.readParcelable(BleDevice.class.getClassLoader());
        this.mValue1 = in.readFloat();
        this.mValue2 = in.readFloat();
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild Device objects and arrays of
     * them.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
