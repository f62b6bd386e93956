/*
 * Gathers the R.id values of the notification layout's views (image, icon, title, subtitle and the
 * play, pause and stop buttons) as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.ralrevex.flutter_online_radio;

/**
 * Ids of the views in the notification layout (ResourceIds.pluginResId).
 */
public final class NotificationViewIds {
    public static final int imageView = R.id.notification_image;
    public static final int iconView = R.id.notification_icon;
    public static final int titleView = R.id.notification_title;
    public static final int subtitleView = R.id.notification_subtitle;
    public static final int playButton = R.id.notification_play;
    public static final int pauseButton = R.id.notification_pause;
    public static final int stopButton = R.id.notification_stop;

    private NotificationViewIds() {
    }
}
