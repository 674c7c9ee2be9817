/*
 * Maps a JSON object's "results" array onto a list of Result entries through Gson; getResults
 * returns null when the key is absent.
 */
package com.branolin.ble.model.firmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Firmware {

    @SerializedName("results")
    @Expose
    private List<Result> results = null;

    public List<Result> getResults() {
        return results;
    }
}
