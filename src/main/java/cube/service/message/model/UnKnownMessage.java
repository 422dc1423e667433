/*
 * Represents a message of type UnKnown; it adds no fields and its JSON and string forms are the
 * base ones. The constructors without a serial number pass 0, which MessageEntity replaces with a
 * generated one.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONObject;

/**
 * 未知消息类型。
 */
public class UnKnownMessage extends MessageEntity {

    private static final long serialVersionUID = 6102980231566452046L;

    public UnKnownMessage() {
        super(MessageType.UnKnown, 0);
    }

    public UnKnownMessage(long sn) {
        super(MessageType.UnKnown, sn);
    }

    public UnKnownMessage(String receiver, String sender) {
        super(MessageType.UnKnown, new Receiver(receiver), new Sender(sender), 0);
    }

    /**
     * The given receiver sets the group id the same way as for other messages, e.g. "g100" makes
     * it a group message.
     */
    public UnKnownMessage(Receiver receiver, Sender sender, long sn) {
        super(MessageType.UnKnown, receiver, sender, sn);
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
