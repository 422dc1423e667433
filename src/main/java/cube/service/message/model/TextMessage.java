/*
 * A text message: the MessageEntity fields plus one content string. The superclass's content,
 * reply-source and full JSON forms, and its toString, all go through withContent, which adds a
 * "content" key before returning.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息。
 */
public class TextMessage extends MessageEntity {

    private static final long serialVersionUID = 2394650158417390122L;

    private String content;

    /**
     * Sets only the type and sn; content stays null until setContent.
     */
    public TextMessage(long sn) {
        super(MessageType.Text, sn);
    }

    public TextMessage(String content) {
        // Uses sn 0.
        super(MessageType.Text, 0);
        this.content = content;
    }

    public TextMessage(String content, String receiverId, String senderId) {
        super(MessageType.Text, new Receiver(receiverId), new Sender(senderId), 0);
        this.content = content;
    }

    public TextMessage(String content, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Text, receiver, sender, sn);
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public JSONObject toContentJSON() {
        return withContent(super.toContentJSON());
    }

    /**
     * The quoted form carries the text too, so that a reply shows what it answers.
     */
    @Override
    public JSONObject toReplySourceJSON() {
        return withContent(super.toReplySourceJSON());
    }

    @Override
    public JSONObject toJSON() {
        return withContent(super.toJSON());
    }

    @Override
    public String toString() {
        try {
            // Reparses the superclass string as JSON, so that string must be a JSON object; if it
            // is not, the error is logged and null is returned.
            return withContent(new JSONObject(super.toString())).toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }

    private JSONObject withContent(JSONObject json) {
        try {
            // Under org.json, putting a null content removes the key instead of storing a value.
            json.put("content", this.content);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }
}
