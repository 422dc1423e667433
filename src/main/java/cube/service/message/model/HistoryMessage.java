/*
 * Models a message that carries a list of other messages and serializes them as a "histories"
 * array. Each contained message is turned into JSON through its own toString, so every subclass's
 * string form is nested as a parsed object.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史消息信息。
 */
public class HistoryMessage extends MessageEntity {

    /**
     * Public and replaceable through the constructors or setMessages. addMessage and both
     * serializers need it to be non-null.
     */
    public List<MessageEntity> messages = new ArrayList<>();

    public HistoryMessage() {
        super(MessageType.History, 0);
    }

    public HistoryMessage(long sn) {
        super(MessageType.History, sn);
    }

    public HistoryMessage(List<MessageEntity> messages) {
        super(MessageType.History, 0);
        this.messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, long sn) {
        super(MessageType.History, sn);
        this.messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, String receiverId, String senderId) {
        super(MessageType.History, new Receiver(receiverId), new Sender(senderId), 0);
        this.messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, Receiver receiver, Sender sender, long sn) {
        super(MessageType.History, receiver, sender, sn);
        this.messages = messages;
    }

    public List<MessageEntity> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageEntity> messages) {
        this.messages = messages;
    }

    public void addMessage(MessageEntity message) {
        this.messages.add(message);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            JSONArray history = new JSONArray();
            for (int i = 0; i < this.messages.size(); i++) {
                // Round-trips each entry through toString and parsing. If an entry's string is
                // invalid JSON, the JSONException stops the loop and histories is not added.
                history.put(new JSONObject(this.messages.get(i).toString()));
            }
            json.put("histories", history);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject toStr = new JSONObject(super.toString());
            JSONArray history = new JSONArray();
            for (int i = 0; i < this.messages.size(); i++) {
                // Same nesting as toJSON, but on the parent's string form; any JSONException is
                // logged and null is returned.
                history.put(new JSONObject(this.messages.get(i).toString()));
            }
            toStr.put("histories", history);

            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }
}
