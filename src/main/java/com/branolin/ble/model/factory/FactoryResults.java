/*
 * Gson target for a JSON object whose "results" array becomes a list of Factory. results stays
 * null when that key is missing.
 */
package com.branolin.ble.model.factory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FactoryResults {
    @SerializedName("results")
    @Expose
    private List<Factory> results = null;

    public List<Factory> getResults() {
        return results;
    }

    public void setResults(List<Factory> results) {
        this.results = results;
    }
}
