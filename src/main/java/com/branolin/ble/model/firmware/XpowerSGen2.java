/*
 * Carries the "url" and integer "versionCode" values Gson reads from one JSON object; there are no
 * setters, and absent keys give null and 0.
 */
package com.branolin.ble.model.firmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class XpowerSGen2 {

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("versionCode")
    @Expose
    private int versionCode;

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
