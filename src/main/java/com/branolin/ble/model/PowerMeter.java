/*
 * Carries ten int values under the same names as ten of Factory's int fields. It has no objectId,
 * backCoefficient, factoryAdjust or deviceType, so copying a Factory into it leaves those four
 * behind. Each getter and setter reads or writes its field unchanged.
 */
package com.branolin.ble.model;

/**
 * Mutable holder of ints with no validation. Every field is 0 until set. The fields are
 * package-private, so code in com.branolin.ble.model can write them without going through the
 * setters.
 */
public class PowerMeter {
    int id;
    int coefficient;
    /**
     * highTemp and lowTemp each sit beside a coefficient field with the same prefix. Nothing links
     * a pair, so each value must be set separately.
     */
    int highTemp;
    int highTempCoefficient;
    int lowTemp;
    int lowTempCoefficient;
    int dac;
    int adc;
    int zeroTemp;
    int middleTemp;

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

    public int getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(int highTemp) {
        this.highTemp = highTemp;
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

    public int getLowTempCoefficient() {
        return lowTempCoefficient;
    }

    public void setLowTempCoefficient(int lowTempCoefficient) {
        this.lowTempCoefficient = lowTempCoefficient;
    }

    public int getDac() {
        return dac;
    }

    public void setDac(int dac) {
        this.dac = dac;
    }

    public int getAdc() {
        return adc;
    }

    public void setAdc(int adc) {
        this.adc = adc;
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

    @Override
    public String toString() {
        // Prints the fields in declaration order as name=value pairs. A new instance prints
        // PowerMeter{id=0, coefficient=0, ..., middleTemp=0}, because int fields start at 0.
        return "PowerMeter{" +
                "id=" + id +
                ", coefficient=" + coefficient +
                ", highTemp=" + highTemp +
                ", highTempCoefficient=" + highTempCoefficient +
                ", lowTemp=" + lowTemp +
                ", lowTempCoefficient=" + lowTempCoefficient +
                ", dac=" + dac +
                ", adc=" + adc +
                ", zeroTemp=" + zeroTemp +
                ", middleTemp=" + middleTemp +
                '}';
    }
}
