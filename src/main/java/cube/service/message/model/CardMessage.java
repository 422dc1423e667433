/*
 * Models a card message: a title, content text and icon plus an ordered list of CardContent
 * entries, each with an optional name, desc, icon and url. Entries are appended through
 * setCardContent or addCardContent. Both toJSON and toString extend the parent's output with the
 * same keys and a cardContents array. toJSON builds on the parent's JSONObject, while toString
 * re-parses the parent's string form, so the card part of the two outputs is identical.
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
 * 卡片信息。
 */
public class CardMessage extends MessageEntity {

    private String title;

    private String content;

    private String icon;

    /**
     * Starts as an empty list, so appends work at once. setCardContents can still replace it with
     * null, and the add methods then create a fresh list.
     */
    private List<CardContent> cardContents = new ArrayList<>();

    public CardMessage() {
        super(MessageType.Card, 0);
    }

    public CardMessage(long sn) {
        super(MessageType.Card, sn);
    }

    /**
     * Wraps the raw ids in Receiver and Sender with sn 0; cardContents stays empty.
     */
    public CardMessage(String title, String content, String icon, String receiverId, String senderId) {
        super(MessageType.Card, new Receiver(receiverId), new Sender(senderId), 0);
        this.title = title;
        this.content = content;
        this.icon = icon;
    }

    public CardMessage(String title, String content, String icon, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Card, receiver, sender, sn);
        this.title = title;
        this.content = content;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


    public CardContent getCardContent() {
        // Returns the first entry only, or null when the list is null or empty; for entries [a, b]
        // it returns a.
        return cardContents != null && !cardContents.isEmpty() ? cardContents.get(0) : null;
    }

    public List<CardContent> getCardContents() {
        return cardContents;
    }

    public void setCardContents(List<CardContent> cardContents) {
        this.cardContents = cardContents;
    }

    /**
     * Appends like addCardContent instead of replacing: two calls with a and then b leave [a, b].
     * A null argument is ignored.
     */
    public void setCardContent(CardContent cardContent) {
        if (cardContent != null) {
            if (cardContents != null) {
                this.cardContents.add(cardContent);
            } else {
                cardContents = new ArrayList<>();
                this.cardContents.add(cardContent);
            }
        }
    }

    public void addCardContent(CardContent cardContent) {
        if (cardContent != null) {
            if (cardContents != null) {
                this.cardContents.add(cardContent);
            } else {
                cardContents = new ArrayList<>();
                this.cardContents.add(cardContent);
            }
        }
    }

    /**
     * Removes the first entry equal to the argument. CardContent does not override equals, so this
     * matches the same instance only.
     */
    public void removeCardContent(CardContent cardContent) {
        if (null != cardContent && null != cardContents) {
            cardContents.remove(cardContent);
        }
    }

    @Override
    public JSONObject toJSON() {
        // Extends the parent's JSONObject in place. A JSONException stops the filling, and the
        // partly built object is still returned.
        JSONObject json = super.toJSON();
        JSONObject source;
        JSONArray cardJsons = new JSONArray();

        try {
            // A put with a null value removes the key, so an unset title, content or icon leaves
            // no key at all.
            json.put("title", this.title);
            json.put("content", this.content);
            json.put("icon", this.icon);
            // Each entry must be non-null, since getName is called on it. setCardContents can
            // bring in null entries that the add methods would have skipped.
            if (this.cardContents != null && cardContents.size() > 0) {
                for (int i = 0; i < cardContents.size(); i++) {
                    source = new JSONObject();
                    // Only non-null sub-fields are written: an entry with just name "A" and url
                    // "u" yields {"name":"A","url":"u"}.
                    if (cardContents.get(i).getName() != null) {
                        source.put("name", cardContents.get(i).getName());
                    }
                    if (cardContents.get(i).getDesc() != null) {
                        source.put("desc", cardContents.get(i).getDesc());
                    }
                    if (cardContents.get(i).getIcon() != null) {
                        source.put("icon", cardContents.get(i).getIcon());
                    }
                    if (cardContents.get(i).getUrl() != null) {
                        source.put("url", cardContents.get(i).getUrl());
                    }
                    cardJsons.put(source);
                }
            }
            // Written even when the list is empty or null, as an empty array, so the key is
            // present whenever nothing failed earlier.
            json.put("cardContents", cardJsons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        JSONObject source;
        JSONArray cardJsons = new JSONArray();
        try {
            // Re-parses the parent's string form and adds the same card fields as toJSON. If
            // parsing or a put throws, the error is logged and null is returned instead of a
            // string.
            JSONObject toStr = new JSONObject(super.toString());
            toStr.put("title", title);
            toStr.put("content", content);
            toStr.put("icon", icon);
            if (cardContents != null && cardContents.size() > 0) {
                for (int i = 0; i < cardContents.size(); i++) {
                    source = new JSONObject();
                    if (cardContents.get(i).getName() != null) {
                        source.put("name", cardContents.get(i).getName());
                    }
                    if (cardContents.get(i).getDesc() != null) {
                        source.put("desc", cardContents.get(i).getDesc());
                    }
                    if (cardContents.get(i).getIcon() != null) {
                        source.put("icon", cardContents.get(i).getIcon());
                    }
                    if (cardContents.get(i).getUrl() != null) {
                        source.put("url", cardContents.get(i).getUrl());
                    }
                    cardJsons.put(source);
                }
            }
            toStr.put("cardContents", cardJsons);
            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * One entry in a card. All four fields are optional, and toJSON and toString omit those left
     * null.
     */
    public static class CardContent {

        private String name;

        private String desc;

        private String icon;

        private String url;

        public CardContent() {
        }

        /**
         * This three-argument form leaves desc null.
         */
        public CardContent(String name, String icon, String url) {
            this.name = name;
            this.icon = icon;
            this.url = url;
        }

        public CardContent(String name, String desc, String icon, String url) {
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
