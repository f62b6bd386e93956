/*
 * Gson-mapped title holding Hindi ("hi") and English ("en") text, exposing only the English one.
 */
package com.ralrevex.flutter_online_radio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocalizedTitle {
    @SerializedName("hi")
    @Expose
    private String hindiTitle;
    @SerializedName("en")
    @Expose
    private String englishTitle;

    public String getEnglishTitle() {
        return englishTitle;
    }
}
