/*
 * Models a custom message whose free-form body lives in the inherited attribute map under
 * Entity.BODY, alongside an expires value. setBody, getBody and hasBody read and write that
 * attribute. copy pulls another message's attributes in. toJSON and toString add "body" and
 * "expires" to the parent's output.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.TimeUtils;
import cube.utils.log.LogUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义类型的消息基类。
 */
public class CustomMessage extends MessageEntity {

    private static final long serialVersionUID = 4532962384850467011L;

    private int expires;

    public CustomMessage() {
        super(MessageType.Custom, 0);
    }

    public CustomMessage(long sn) {
        super(MessageType.Custom, sn);
    }

    /**
     * Stores the body as an attribute, the same place setBody writes. hasBody becomes true even
     * for a null body, because the key is present.
     */
    public CustomMessage(String body) {
        super(MessageType.Custom, 0);
        this.addAttribute(Entity.BODY, body);
    }


    public CustomMessage(String targetId, String fromId) {
        super(MessageType.Custom, new Receiver(targetId), new Sender(fromId), 0);
    }

    public CustomMessage(Receiver receiver, Sender sender, long sn) {
        super(MessageType.Custom, receiver, sender, sn);
    }

    /**
     * 设置自定义主体内容。
     *
     * @param body
     */
    public void setBody(String body) {
        this.addAttribute(Entity.BODY, body);
    }

    /**
     * 获取自定义主体内容。
     *
     * @return
     */
    public String getBody() {
        return this.getAttributeAsString(Entity.BODY);
    }

    /**
     * 判断是否携带了自定义主体内容。
     *
     * @return
     */
    public boolean hasBody() {
        return this.hasAttribute(Entity.BODY);
    }

    /**
     * Adds every attribute of source into this message under the same name. It overwrites any
     * value with that name and keeps attributes only this message has. Each value is cast to
     * String, so a non-String attribute in source throws ClassCastException.
     */
    protected void copy(CustomMessage source) {
        Iterator<Map.Entry<String, Object>> iter = source.getAttributes().entrySet().iterator();
        Map.Entry<String, Object> e;
        String name;
        String value;

        while (iter.hasNext()) {
            e = iter.next();
            name = e.getKey();
            value = (String) e.getValue();

            if (name.equals(BODY)) {
                this.addAttribute(BODY, value);
            } else {
                this.addAttribute(name, value);
            }
        }
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * Expired when timestamp plus expires lies before the current time. For example, timestamp
     * 1000, expires 500 and now 1600 give 1500 < 1600, so true. An expires of zero or less counts
     * as expired at once.
     */
    public boolean isExpired() {
        if (this.expires > 0) {
            return (this.getTimestamp() + expires) < TimeUtils.currentTimeMillis();
        } else {
            return true;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            // The body is written only when the attribute exists; expires is always written, and
            // is 0 if never set.
            if (this.hasAttribute(BODY)) {
                json.put("body", this.getAttributeAsString(BODY));
            }
            json.put("expires", this.expires);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // Rebuilds from the parent's string form; on JSONException the error is logged and
            // null is returned.
            JSONObject toStr = new JSONObject(super.toString());
            if (this.hasAttribute(BODY)) {
                toStr.put("body", this.getAttributeAsString(BODY));
            }
            toStr.put("expires", this.expires);
            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }
}
