package com.ralrevex.flutter_online_radio;

import java.util.List;

/**
 * One node of an album tree. An item may hold further items in children.
 */
public class AudioItem {
    @q7.c_2("audio_id")
    @q7.a_2
    private String audioId;
    @q7.c_2("track_id")
    @q7.a_2
    private String trackId;
    @q7.c_2("length")
    @q7.a_2
    private String length;
    @q7.c_2("audio_type")
    @q7.a_2
    private String audioType;
    @q7.c_2("audio_url")
    @q7.a_2
    private String audioUrl;
    @q7.c_2("image_url")
    @q7.a_2
    private String imageUrl;
    @q7.c_2("title")
    @q7.a_2
    private LocalizedTitle title;
    /**
     * Null by default rather than an empty list, so callers must check before iterating.
     */
    @q7.c_2("children")
    @q7.a_2
    private List<AudioItem> children = null;

    public String getAudioId() {
        return audioId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public List<AudioItem> getChildren() {
        return children;
    }

    public LocalizedTitle getTitle() {
        return title;
    }
}
