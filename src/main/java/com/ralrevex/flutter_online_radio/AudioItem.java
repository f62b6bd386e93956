/*
 * Gson-mapped model of one audio entry: JSON keys such as audio_id, audio_url and title fill
 * private fields, and the children list nests further AudioItem entries, so an album parses as a
 * tree of tracks. Only the id, URL, title and children are exposed through getters.
 */
package com.ralrevex.flutter_online_radio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioItem {
    @SerializedName("audio_id")
    @Expose
    private String audioId;
    @SerializedName("track_id")
    @Expose
    private String trackId;
    @SerializedName("length")
    @Expose
    private String length;
    @SerializedName("audio_type")
    @Expose
    private String audioType;
    @SerializedName("audio_url")
    @Expose
    private String audioUrl;
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("title")
    @Expose
    private LocalizedTitle title;
    /**
     * Stays null when the JSON has no children key, so callers walking an album must handle a null
     * list.
     */
    @SerializedName("children")
    @Expose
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
