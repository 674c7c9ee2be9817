/*
 * Gson target for a JSON object whose "results" array becomes this list. results stays null when
 * the key is missing.
 */
package com.branolin.ble.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpgradeKeysResults {

    @SerializedName("results")
    @Expose
    private List<UpgradeKeys> results = null;

    public List<UpgradeKeys> getResults() {
        return results;
    }

    public void setResults(List<UpgradeKeys> results) {
        this.results = results;
    }

}
