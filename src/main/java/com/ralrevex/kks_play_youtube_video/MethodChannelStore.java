package com.ralrevex.kks_play_youtube_video;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * The plugin's method channels by name, so that an activity started with a channel's name can
 * reach the channel itself.
 */
public final class MethodChannelStore {
    private static final MethodChannelStore INSTANCE = new MethodChannelStore();
    private final Map<String, MethodChannel> channels = new HashMap<>();

    private MethodChannelStore() {
    }

    public static MethodChannelStore getInstance() {
        return INSTANCE;
    }

    public synchronized void putChannel(String name, MethodChannel channel) {
        channels.put(name, channel);
    }

    public synchronized MethodChannel getChannel(String name) {
        return channels.get(name);
    }
}
