/*
 * Answers the "kks_play_youtube_video" channel: on attach it keeps the application context,
 * creates the channel, stores it by name in MethodChannelStore and becomes its handler. A
 * "playVideo" call turns the call's arguments into extras on an intent for MyYouTubeActivity,
 * starts that activity and replies with null. The channel name also goes in as an extra, so the
 * activity can look the channel up in the store and send to Dart.
 */
package com.ralrevex.kks_play_youtube_video;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Entry point for the "kks_play_youtube_video" channel: "playVideo" opens MyYouTubeActivity,
 * which reports back on the same channel, found by name in MethodChannelStore.
 */
public class KksPlayYoutubeVideoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The key under which the channel is put in MethodChannelStore, and the name of the messenger
     * channel.
     */
    public static final String CHANNEL_NAME = "kks_play_youtube_video";
    private Context applicationContext;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        // The channel is stored before the handler is set. Detaching only clears the handler, so
        // the stored channel stays in the store.
        MethodChannelStore.getInstance().putChannel(CHANNEL_NAME, channel);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every other method name gets notImplemented and starts nothing.
        if (!call.method.equals("playVideo")) {
            result.notImplemented();
            return;
        }
        Intent intent = new Intent(applicationContext, MyYouTubeActivity.class);
        // The intent is started from the application context, not from an activity, and Android
        // requires a new task for that.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The string arguments are cast directly, so an argument of another type throws
        // ClassCastException; a missing one gives a null extra.
        intent.putExtra("title_hi", (String) call.argument("title_hi"));
        intent.putExtra("title_en", (String) call.argument("title_en"));
        intent.putExtra("description", (String) call.argument("description"));
        intent.putExtra("video_id", (String) call.argument("video_id"));
        // Only a Boolean true turns autoplay on: a missing, null or non-Boolean value all give
        // false.
        intent.putExtra("auto_play", Boolean.TRUE.equals(call.argument("auto_play")));
        intent.putExtra("yt_html", (String) call.argument("yt_html"));
        intent.putExtra("methodChannel", CHANNEL_NAME);
        applicationContext.startActivity(intent);
        result.success(null);
    }
}
