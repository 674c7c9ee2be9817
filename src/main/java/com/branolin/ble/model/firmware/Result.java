/*
 * Maps one firmware record from JSON, through Gson, into an object id, two timestamps and one
 * nested object per device family. Each @SerializedName fixes the JSON key, so renaming a Java
 * field or accessor does not change what is parsed. Any key absent from the JSON leaves its field
 * null, so callers must null-check the family they read.
 */
package com.branolin.ble.model.firmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Result {

    @SerializedName("objectId")
    @Expose
    private String objectId;
    /**
     * createdAt and updatedAt stay raw strings; no date parsing happens here.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("xpowerOldSdk")
    @Expose
    private XpowerOldSdk xpowerOldSdk;
    /**
     * The field starts with an underscore and the JSON key with x, so neither name matches the
     * other. Gson goes by the key, and the accessors drop the underscore, as in get2xpowerLOldSdk.
     */
    @SerializedName("x2xpowerLOldSdk")
    @Expose
    private _2xpowerLOldSdk _2xpowerLOldSdk;
    @SerializedName("x2xpowerROldSdk")
    @Expose
    private _2xpowerROldSdk _2xpowerROldSdk;
    @SerializedName("x2xpowerLNewSdk")
    @Expose
    private _2xpowerLNewSdk _2xpowerLNewSdk;
    @SerializedName("x2xpowerRNewSdk")
    @Expose
    private _2xpowerRNewSdk _2xpowerRNewSdk;
    @SerializedName("xpowerNewSdk")
    @Expose
    private XpowerNewSdk xpowerNewSdk;
    @SerializedName("xpower_s")
    @Expose
    private XpowerS xpowerS;
    /**
     * The "xpower_r" key is parsed into the same XpowerS type as "xpower_s".
     */
    @SerializedName("xpower_r")
    @Expose
    private XpowerS xpowerR;
    @SerializedName("xpower_s_gen2")
    @Expose
    private XpowerSGen2 xpowerSgen2;
    @SerializedName("spdcad")
    @Expose
    private Spdcad spdcad;
    /**
     * The annotations here come in the reverse order from the other fields, which makes no
     * difference to Gson.
     */
    @Expose
    @SerializedName("zee")
    private Zee zee;

    public XpowerSGen2 getXpowerSgen2() {
        return xpowerSgen2;
    }

    public void setXpowerSgen2(XpowerSGen2 xpowerSgen2) {
        this.xpowerSgen2 = xpowerSgen2;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public XpowerOldSdk getXpowerOldSdk() {
        return xpowerOldSdk;
    }

    public void setXpowerOldSdk(XpowerOldSdk xpowerOldSdk) {
        this.xpowerOldSdk = xpowerOldSdk;
    }

    public _2xpowerLOldSdk get2xpowerLOldSdk() {
        return _2xpowerLOldSdk;
    }

    public void set2xpowerLOldSdk(_2xpowerLOldSdk _2xpowerLOldSdk) {
        this._2xpowerLOldSdk = _2xpowerLOldSdk;
    }

    public _2xpowerROldSdk get2xpowerROldSdk() {
        return _2xpowerROldSdk;
    }

    public void set2xpowerROldSdk(_2xpowerROldSdk _2xpowerROldSdk) {
        this._2xpowerROldSdk = _2xpowerROldSdk;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public _2xpowerLNewSdk get2xpowerLNewSdk() {
        return _2xpowerLNewSdk;
    }

    public void set2xpowerLNewSdk(_2xpowerLNewSdk _2xpowerLNewSdk) {
        this._2xpowerLNewSdk = _2xpowerLNewSdk;
    }

    public _2xpowerRNewSdk get2xpowerRNewSdk() {
        return _2xpowerRNewSdk;
    }

    public void set2xpowerRNewSdk(_2xpowerRNewSdk _2xpowerRNewSdk) {
        this._2xpowerRNewSdk = _2xpowerRNewSdk;
    }

    public XpowerNewSdk getXpowerNewSdk() {
        return xpowerNewSdk;
    }

    public void setXpowerNewSdk(XpowerNewSdk xpowerNewSdk) {
        this.xpowerNewSdk = xpowerNewSdk;
    }

    public XpowerS getXpowerS() {
        return xpowerS;
    }

    public void setXpowerS(XpowerS xpowerS) {
        this.xpowerS = xpowerS;
    }

    public XpowerS getXpowerR() {
        return xpowerR;
    }

    public void setXpowerR(XpowerS xpowerR) {
        this.xpowerR = xpowerR;
    }

    public Spdcad getSpdcad() {
        return spdcad;
    }

    public void setSpdcad(Spdcad spdcad) {
        this.spdcad = spdcad;
    }

    public Zee getZee() {
        return zee;
    }

    /**
     * Like every setter here, this stores the reference as given, so passing null clears that
     * family.
     */
    public void setZee(Zee zee) {
        this.zee = zee;
    }
}
