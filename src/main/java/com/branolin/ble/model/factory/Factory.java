/*
 * Holds one record made of int settings, a string objectId and an int device type, with one plain
 * getter and setter per field and no checks. FactoryResults wraps a list of these for Gson. Gson
 * maps JSON keys to these fields by their Java names, since none of them carries @SerializedName.
 */
package com.branolin.ble.model.factory;

public class Factory {
    /**
     * These constants are the values meant for deviceType. An unset int field is 0, so a Factory
     * whose deviceType was never set or parsed reads as DEVICE_TYPE_XL.
     */
    public static final int DEVICE_TYPE_XL = 0;
    public static final int DEVICE_TYPE_2XL = 1;
    public static final int DEVICE_TYPE_2XR = 2;
    public static final int DEVICE_TYPE_S = 3;

    /**
     * This is the only reference field, so it is the one value left null rather than 0 when absent
     * from the JSON or never set.
     */
    private String objectId;
    private int id;
    private int coefficient;
    private int lowTemp;
    private int lowTempCoefficient;
    private int middleTemp;
    private int backCoefficient;
    private int dac;
    private int adc;
    private int highTemp;
    private int highTempCoefficient;
    /**
     * The int fields have no range limits, so negative or very large values are stored as they
     * come.
     */
    private int factoryAdjust;
    private int zeroTemp;
    private int deviceType;

    public int getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(int highTemp) {
        this.highTemp = highTemp;
    }

    public int getFactoryAdjust() {
        return factoryAdjust;
    }

    public void setFactoryAdjust(int factoryAdjust) {
        this.factoryAdjust = factoryAdjust;
    }

    public int getLowTempCoefficient() {
        return lowTempCoefficient;
    }

    public void setLowTempCoefficient(int lowTempCoefficient) {
        this.lowTempCoefficient = lowTempCoefficient;
    }

    public int getBackCoefficient() {
        return backCoefficient;
    }

    public void setBackCoefficient(int backCoefficient) {
        this.backCoefficient = backCoefficient;
    }

    public int getDac() {
        return dac;
    }

    public void setDac(int dac) {
        this.dac = dac;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(int coefficient) {
        this.coefficient = coefficient;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Any int is accepted, not only the four DEVICE_TYPE constants; a value such as 7 is stored
     * unchanged.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getAdc() {
        return adc;
    }

    public void setAdc(int adc) {
        this.adc = adc;
    }

    public int getHighTempCoefficient() {
        return highTempCoefficient;
    }

    public void setHighTempCoefficient(int highTempCoefficient) {
        this.highTempCoefficient = highTempCoefficient;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(int lowTemp) {
        this.lowTemp = lowTemp;
    }

    public int getZeroTemp() {
        return zeroTemp;
    }

    public void setZeroTemp(int zeroTemp) {
        this.zeroTemp = zeroTemp;
    }

    public int getMiddleTemp() {
        return middleTemp;
    }

    public void setMiddleTemp(int middleTemp) {
        this.middleTemp = middleTemp;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
