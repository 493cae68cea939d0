/*
 * Maps the array under "results" in a JSON response to Information items through Gson; the array
 * stays null when the key is absent.
 */
package no.dalletro.mobileticket.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InformationList {
    @Expose
    @SerializedName("results")
    Information[] results;

    /**
     * Get results
     */
    public Information[] getResults() {
        return results;
    }

    /**
     * Set results
     */
    public void setResults(Information[] results) {
        this.results = results;
    }
}
