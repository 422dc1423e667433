/*
 * Wraps a reply around a quoted source message: the source is written with toReplySourceJSON and
 * the reply with toContentJSON, both added to the base JSON. When the quoted message is itself a
 * reply, its inner reply is quoted instead, so quotes do not nest.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复消息实体。
 */
public class ReplyMessage extends MessageEntity {

    private MessageEntity source;

    private MessageEntity reply;

    public ReplyMessage() {
        super(MessageType.Reply, 0);
    }

    public ReplyMessage(long sn) {
        super(MessageType.Reply, sn);
    }

    /**
     * Passes null parties, so no group id is derived from a receiver.
     */
    public ReplyMessage(MessageEntity source, MessageEntity reply) {
        this(source, reply, null, null, 0);
    }

    public ReplyMessage(MessageEntity source, MessageEntity reply, String receiver, String sender) {
        this(source, reply, new Receiver(receiver), new Sender(sender), 0);
    }

    public ReplyMessage(MessageEntity source, MessageEntity reply, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Reply, receiver, sender, sn);
        // Quoting a reply: its inner reply object is changed in place to take the outer reply's
        // sender, receiver, timestamps and serial number, then used as the source; the receiver
        // set here can also set the inner message's group id.
        if (MessageType.Reply.equals(source.getType())) {
            MessageEntity s = ((ReplyMessage) source).getReply();
            s.setSender(source.getSender());
            s.setReceiver(source.getReceiver());
            s.setTimestamp(source.getTimestamp());
            s.setSendTimestamp(source.getSendTimestamp());
            s.resetSerialNumber(source.getSerialNumber());
            source = s;
        }

        this.source = source;
        this.reply = reply;
    }

    public MessageEntity getSource() {
        return this.source;
    }

    public void setSource(MessageEntity source) {
        this.source = source;
    }

    public MessageEntity getReply() {
        return this.reply;
    }

    public void setReply(MessageEntity reply) {
        this.reply = reply;
    }

    /**
     * Adds "source" and "reply" after the base fields; a JSONException is logged and the JSON
     * without them returned.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            json.put("source", this.source.toReplySourceJSON());
            json.put("reply", this.reply.toContentJSON());
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    /**
     * Parses the base string back into JSON to add the same "source" and "reply" fields; on a
     * JSONException it logs and returns null.
     */
    @Override
    public String toString() {
        try {
            JSONObject toStr = new JSONObject(super.toString());
            toStr.put("source", this.source.toReplySourceJSON());
            toStr.put("reply", this.reply.toContentJSON());
            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return null;
    }
}
