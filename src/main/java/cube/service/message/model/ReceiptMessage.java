/*
 * Receipt message with no content of its own; all its JSON comes from MessageEntity, and
 * constructors passing 0 get a generated serial number.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONObject;

/**
 * 回执消息实体。
 */
public class ReceiptMessage extends MessageEntity {

    private static final long serialVersionUID = 6102980231566452046L;

    public ReceiptMessage() {
        super(MessageType.Receipt, 0);
    }

    public ReceiptMessage(long sn) {
        super(MessageType.Receipt, sn);
    }

    public ReceiptMessage(String receiver, String sender) {
        super(MessageType.Receipt, new Receiver(receiver), new Sender(sender), 0);
    }

    /**
     * Delegates unchanged, so the output holds only the base fields.
     */
    @Override
    public JSONObject toJSON() {
        return super.toJSON();
    }
}
