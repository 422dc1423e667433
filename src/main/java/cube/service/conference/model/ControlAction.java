/*
 * Control actions on a call session, each holding a wire string; the @SerializedName values make
 * Gson read and write that same string, and parse maps a string back to a constant.
 */
package cube.service.conference.model;

import com.google.gson.annotations.SerializedName;

/**
 * 对通话会话的控制动作。
 */
public enum ControlAction {

    @SerializedName("update")
    UPDATE("update"),

    /**
     * The constant name differs from its wire string: HEAR is sent and received as "deaf".
     */
    @SerializedName("deaf") // 指示听音状态。
    HEAR("deaf"),

    @SerializedName("vmute")
    VMUTE("vmute"),


    @SerializedName("mute") // 指示当前麦克风状态。
    MUTE("mute"),

    @SerializedName("join") // 成员加入会议。
    @Deprecated
    JOIN("join"),

    @SerializedName("voice") // 语音对话。
    VOICE("voice"),

    @SerializedName("video") // 视频对话。
    VIDEO("video"),

    @SerializedName("quit") // 成员退出会议。
    @Deprecated
    QUIT("quit"),

    @SerializedName("kick")
    KICK("kick"),


    /**
     * SPEAKER travels as "floor", not as its own name.
     */
    @SerializedName("floor")
    SPEAKER("floor"),

    // 授予/解除发言权限。
    @SerializedName("presenter")
    PRESENTER("presenter"),

    // 拒绝邀请。
    @SerializedName("reject")
    @Deprecated
    REJECT("reject"),


    // 邀请新成员加入会议。
    @SerializedName("invite")
    @Deprecated
    INVITE("invite"),


    // 通话申请。
    @SerializedName("call")
    @Deprecated
    CALL("call"),

    /**
     * 未知。
     */
    @SerializedName("unknown")
    UNKNOWN("unknown");


    private String action;


    ControlAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }


    /**
     * 根据指定名称获取对应的动作枚举值。
     *
     * @param type
     * @return
     */
    public static ControlAction parse(String type) {
        // Linear, case-sensitive scan over all constants, deprecated ones included; for example
        // "floor" returns SPEAKER, while "Floor" or null matches nothing and ends at UNKNOWN.
        for (ControlAction action : ControlAction.values()) {
            if (action.action.equals(type)) {
                return action;
            }
        }

        return ControlAction.UNKNOWN;
    }
}
