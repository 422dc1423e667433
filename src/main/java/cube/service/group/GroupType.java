/*
 * Enumerates group kinds, each tied to a wire string. The @SerializedName on each constant makes
 * Gson read and write that string, while the type field exposes the same text to code through
 * getType. The two are written separately for each constant, so both must be kept identical or the
 * JSON and getType will disagree.
 */
package cube.service.group;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 群组类型。
 */
public enum GroupType implements Serializable {

    /**
     * 普通群。
     */
    @SerializedName("normal")
    NORMAL("normal"),

    /**
     * 音频通话临时群组。
     */
    @SerializedName("voice-call")
    VOICE_CALL("voice-call"),

    /**
     * 视频通话临时群组。
     */
    @SerializedName("video-call")
    VIDEO_CALL("video-call"),

    /**
     * 音频会议群。
     */
    @SerializedName("voice-conference")
    VOICE_CONFERENCE("voice-conference"),

    /**
     * 视频会议群。
     */
    @SerializedName("video-conference")
    VIDEO_CONFERENCE("video-conference"),

    @SerializedName("mux-conference")
    MUX_CONFERENCE("mux-conference"),

    /**
     * 屏幕共享。
     */
    @SerializedName("share-screen")
    SHARE_SCREEN("share-screen"),

    /**
     * Cisco 音频会议。
     */
    @SerializedName("voice-cisco-conference")
    VOICE_CISCO_CONFERENCE("voice-cisco-conference"),

    /**
     * Cisco 视频会议。
     */
    @SerializedName("video-cisco-conference")
    VIDEO_CISCO_CONFERENCE("video-cisco-conference"),


    /**
     * 展示桌面
     */
    @SerializedName("share_desktop")
    SHARE_DESKTOP("share_desktop"),
    /**
     * 展示白板
     */
    @SerializedName("share_wb")
    SHARE_WB("share_wb"),

    /**
     * 直播
     */
    @SerializedName("live")
    LIVE("live");

    /**
     * Most values are hyphenated, but SHARE_DESKTOP and SHARE_WB use underscores, so strings must
     * be copied exactly rather than derived from constant names.
     */
    GroupType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The field is public and not final, so it can be reassigned; getType returns this same field.
     */
    public String type;
}
