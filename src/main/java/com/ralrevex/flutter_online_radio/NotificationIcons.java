package com.ralrevex.flutter_online_radio;

/**
 * Drawables of the media notification: small icons, mode icons and action icons.
 */
public final class NotificationIcons {
    public static final int radioSmallIcon = R.drawable.radio_small_icon;
    public static final int defaultIcon = R.drawable.default_icon;
    public static final int radioIcon = R.drawable.radio_icon;
    public static final int playIcon = R.drawable.play_icon;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int stopIcon = R.drawable.stop_icon;

    private NotificationIcons() {
    }
}
