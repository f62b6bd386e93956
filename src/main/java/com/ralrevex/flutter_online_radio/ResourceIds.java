/*
 * Holds one fixed int resource id, assigned once in a static initializer.
 */
package com.ralrevex.flutter_online_radio;

public final class ResourceIds {

    public static final int pluginResId;

    static {
        pluginResId = 2131427365;
    }
}
