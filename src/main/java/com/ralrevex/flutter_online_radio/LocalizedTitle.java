package com.ralrevex.flutter_online_radio;

/**
 * Title in two languages. Only the English value has a getter.
 */
public class LocalizedTitle {
    @q7.c_2("hi")
    @q7.a_2
    private String hindiTitle;
    @q7.c_2("en")
    @q7.a_2
    private String englishTitle;

    public String getEnglishTitle() {
        return englishTitle;
    }
}
