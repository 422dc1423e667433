/*
 * Holds an ordered list of part messages sent as one message. toJSON and toReplySourceJSON add
 * each part's content form under "contents". toString instead embeds each part's full string form,
 * so there each part carries its own parties, times and flags.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichContentMessage extends MessageEntity {

    /**
     * The constructors that take a list store that list itself, so later adds or removes on either
     * side are shared.
     */
    private List<MessageEntity> messages = new ArrayList<MessageEntity>();

    public RichContentMessage() {
        super(MessageType.RichContent, 0);
    }

    public RichContentMessage(long sn) {
        super(MessageType.RichContent, sn);
    }

    public RichContentMessage(List<MessageEntity> entities) {
        super(MessageType.RichContent, 0);
        this.messages = entities;
    }

    public RichContentMessage(List<MessageEntity> entities, long sn) {
        super(MessageType.RichContent, sn);
        this.messages = entities;
    }

    public RichContentMessage(List<MessageEntity> entities, String receiver, String sender) {
        super(MessageType.RichContent, new Receiver(receiver), new Sender(sender), 0);
        this.messages = entities;
    }

    public RichContentMessage(List<MessageEntity> entities, Receiver receiver, Sender sender, long sn) {
        super(MessageType.RichContent, receiver, sender, sn);
        this.messages = entities;
    }

    public void addMessage(MessageEntity message) {
        this.messages.add(message);
    }

    /**
     * Removes the first part equal by serial number and send time, per MessageEntity.equals, not
     * by identity.
     */
    public void removeMessage(MessageEntity message) {
        this.messages.remove(message);
    }

    /**
     * The new TextMessage gets its own serial number and send time.
     */
    public void addText(String text) {
        this.messages.add(new TextMessage(text));
    }

    /**
     * Builds an ImageMessage from the file and sets its url before adding it at the end.
     */
    public void addImage(File image, String url) {
        ImageMessage i = new ImageMessage(image);
        i.setUrl(url);
        this.messages.add(i);
    }

    public List<MessageEntity> getMessages() {
        return this.messages;
    }

    /**
     * Parts are written in list order, each through toContentJSON; an empty list gives an empty
     * "contents" array.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(this.messages.get(i).toContentJSON());
            }

            json.put("contents", contents);

        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject jsonObject = super.toReplySourceJSON();
        try {
            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(this.messages.get(i).toContentJSON());
            }

            jsonObject.put("contents", contents);

        } catch (JSONException e) {
            // A JSONException here is printed to standard error rather than logged through
            // LogUtil, and the partial object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Each part's string form is parsed back to JSON; any JSONException logs and makes the whole
     * method return null.
     */
    @Override
    public String toString() {
        try {
            JSONObject toStr = new JSONObject(super.toString());

            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(new JSONObject(this.messages.get(i).toString()));
            }

            toStr.put("contents", contents);
            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return null;
    }
}
