/*
 * Lists the message kinds, each with the string code it is known by; parse maps a code back to its
 * kind.
 */
package cube.service.message;

/**
 * 消息类型。
 */
public enum MessageType {
    Text("text"),
    File("file"),
    Image("image"),
    VoiceClip("voiceclip"),
    VideoClip("videoclip"),
    Card("card"),
    Custom("custom"),
    History("history"),
    Receipt("receipt"),
    Reply("reply"),
    RichContent("richcontent"),
    Whiteboard("whiteboard"),
    WhiteboardClip("whiteboardclip"),
    UnKnown("unknown");

    public String type;

    MessageType(String type) {
        this.type = type;
    }

    /**
     * Compares codes exactly and case-sensitively, so null or an unmatched code gives UnKnown; for
     * example, "Text" gives UnKnown while "text" gives Text.
     */
    public static MessageType parse(String type) {
        for (MessageType mt : MessageType.values()) {
            if (mt.type.equals(type)) {
                return mt;
            }
        }
        return UnKnown;
    }
}
