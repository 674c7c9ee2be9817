/*
 * Holds one process-wide record of the app's Bluetooth sensor state. For each of five sensor roles
 * (speed, cadence, heart rate, power, trainer) it keeps a name, a MAC string, a connected flag and
 * a BleDevice handle. It also keeps the latest speed and power readings, a device list and several
 * global flags. Other code reaches the shared copy through getInstance() and reads or writes it
 * with plain accessors. No method here derives one value from another, so each field changes only
 * when a caller sets it, and the clear methods reset a role's identity and connected flag
 * together.
 */
package com.branolin.ble;

import com.clj.fastble.data.BleDevice;
import com.branolin.ble.model.Device;

import java.util.ArrayList;
import java.util.List;

public class Data {
    /**
     * Name and MAC pairs per role start as null and go back to null after the matching clear
     * method, so callers reading them must allow for null.
     */
    private String mSpdName, mCadName, mHrName, mPowerName, mTrainerName;
    private String mSpdMac, mCadMac, mHrMac, mPowerMac, mTrainerMac;
    /**
     * Latest readings default to 0.0f and 0 until set, and no clear method resets them.
     */
    private float mCurrentSpeed;
    private int mCurrentPower;
    private boolean mSpdConnected;
    private boolean mCadConnected;
    private boolean mHrConnected;
    private boolean mPowerConnected;
    private boolean mTrainerConnected;
    /**
     * Both flags default to false and are changed only through their own setters.
     */
    private boolean mSyncing;
    private boolean mForceDfu;
    /**
     * Starts as an empty list from the constructor, but can become null through setDevices(null).
     */
    private List<Device> mDevices;
    /**
     * BleDevice handles per role stay null until set. They are stored apart from the name, MAC and
     * connected fields, so nothing here keeps them in step.
     */
    private BleDevice mSpdDevice;
    private BleDevice mCadDevice;
    private BleDevice mHrDevice;
    private BleDevice mPowerDevice;
    private BleDevice mTrainerDevice;

    /**
     * Overall connection flags, independent of the per-role flags; marking a role connected does
     * not change these.
     */
    private boolean mConnecting;
    private boolean mConnected;

    /**
     * Holder idiom: the JVM initialises the nested class, and so creates the shared instance,
     * once, on the first call to getInstance().
     */
    private static class SingletonHolder {
        private static Data instance = new Data();
    }

    public static Data getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Public, so new Data() builds a separate instance whose fields are not seen through
     * getInstance(). The list starts empty rather than null, so getDevices() on a fresh instance
     * can be iterated directly.
     */
    public Data() {
        mDevices = new ArrayList<>();
    }

    /**
     * Resets the speed role's name and MAC to null and its flag to false, but keeps mSpdDevice, so
     * getSpdDevice() still returns the old handle afterwards. The four clear methods below follow
     * the same pattern for their own role.
     */
    public void clearSpd() {
        setSpdName(null);
        setSpdMac(null);
        setSpdConnected(false);
    }

    public void clearCad() {
        setCadName(null);
        setCadMac(null);
        setCadConnected(false);
    }

    public void clearHr() {
        setHrName(null);
        setHrMac(null);
        setHrConnected(false);
    }

    public void clearPower() {
        setPowerName(null);
        setPowerMac(null);
        setPowerConnected(false);
    }

    public void clearTrainer() {
        setTrainerName(null);
        setTrainerMac(null);
        setTrainerConnected(false);
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes what every later caller
     * sees.
     */
    public List<Device> getDevices() {
        return mDevices;
    }

    /**
     * Stores the given reference as is: later changes to the caller's list show through
     * getDevices(), and passing null makes getDevices() return null.
     */
    public void setDevices(List<Device> mDevices) {
        this.mDevices = mDevices;
    }

    public boolean isTrainerConnected() {
        return mTrainerConnected;
    }

    public void setTrainerConnected(boolean mTrainerConnected) {
        this.mTrainerConnected = mTrainerConnected;
    }

    public String getTrainerMac() {
        return mTrainerMac;
    }

    public void setTrainerMac(String mTrainerMac) {
        this.mTrainerMac = mTrainerMac;
    }

    public String getTrainerName() {
        return mTrainerName;
    }

    public void setTrainerName(String mTrainerName) {
        this.mTrainerName = mTrainerName;
    }

    public String getSpdName() {
        return mSpdName;
    }

    public void setSpdName(String mSpdName) {
        this.mSpdName = mSpdName;
    }

    public String getCadName() {
        return mCadName;
    }

    public void setCadName(String mCadName) {
        this.mCadName = mCadName;
    }

    public String getHrName() {
        return mHrName;
    }

    public void setHrName(String mHrName) {
        this.mHrName = mHrName;
    }

    public String getPowerName() {
        return mPowerName;
    }

    public void setPowerName(String mPowerName) {
        this.mPowerName = mPowerName;
    }

    public boolean isSpdConnected() {
        return mSpdConnected;
    }

    public void setSpdConnected(boolean mSpdConnected) {
        this.mSpdConnected = mSpdConnected;
    }

    public boolean isCadConnected() {
        return mCadConnected;
    }

    public void setCadConnected(boolean mCadConnected) {
        this.mCadConnected = mCadConnected;
    }

    public boolean isHrConnected() {
        return mHrConnected;
    }

    public void setHrConnected(boolean mHrConnected) {
        this.mHrConnected = mHrConnected;
    }

    public boolean isPowerConnected() {
        return mPowerConnected;
    }

    public void setPowerConnected(boolean mPowerConnected) {
        this.mPowerConnected = mPowerConnected;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public void setSyncing(boolean mSyncing) {
        this.mSyncing = mSyncing;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void setConnecting(boolean mConnecting) {
        this.mConnecting = mConnecting;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean mConnected) {
        this.mConnected = mConnected;
    }

    public String getSpdMac() {
        return mSpdMac;
    }

    public void setSpdMac(String mSpdMac) {
        this.mSpdMac = mSpdMac;
    }

    public String getCadMac() {
        return mCadMac;
    }

    public void setCadMac(String mCadMac) {
        this.mCadMac = mCadMac;
    }

    public String getHrMac() {
        return mHrMac;
    }

    public void setHrMac(String mHrMac) {
        this.mHrMac = mHrMac;
    }

    public String getPowerMac() {
        return mPowerMac;
    }

    public void setPowerMac(String mPowerMac) {
        this.mPowerMac = mPowerMac;
    }

    public float getCurrentSpeed() {
        return mCurrentSpeed;
    }

    public void setCurrentSpeed(float mCurrentSpeed) {
        this.mCurrentSpeed = mCurrentSpeed;
    }

    public int getCurrentPower() {
        return mCurrentPower;
    }

    public void setCurrentPower(int mCurrentPower) {
        this.mCurrentPower = mCurrentPower;
    }

    public BleDevice getSpdDevice() {
        return mSpdDevice;
    }

    public void setSpdDevice(BleDevice mSpdDevice) {
        this.mSpdDevice = mSpdDevice;
    }

    public BleDevice getCadDevice() {
        return mCadDevice;
    }

    public void setCadDevice(BleDevice mCadDevice) {
        this.mCadDevice = mCadDevice;
    }

    public BleDevice getHrDevice() {
        return mHrDevice;
    }

    public void setHrDevice(BleDevice mHrDevice) {
        this.mHrDevice = mHrDevice;
    }

    public BleDevice getPowerDevice() {
        return mPowerDevice;
    }

    public void setPowerDevice(BleDevice mPowerDevice) {
        this.mPowerDevice = mPowerDevice;
    }

    public BleDevice getTrainerDevice() {
        return mTrainerDevice;
    }

    public void setTrainerDevice(BleDevice mTrainerDevice) {
        this.mTrainerDevice = mTrainerDevice;
    }

    /**
     * Defaults to false and changes only through setForceDfu().
     */
    public boolean isForceDfu() {
        return mForceDfu;
    }

    public void setForceDfu(boolean mForceDfu) {
        this.mForceDfu = mForceDfu;
    }
}
