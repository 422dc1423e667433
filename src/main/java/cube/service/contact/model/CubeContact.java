/*
 * Contact entry with name, display text, icon, top flag, timestamps and a sequence number, exposed
 * only through getters. Instances come from convertJson2Entity, which fills only name, top and
 * topTimestamp, so display, icon, timestamp and sn keep their defaults. Two contacts compare equal
 * by name alone.
 */
package cube.service.contact.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CubeContact {

    /**
     * Contact name.
     */
    private String name;

    /**
     * Display name.
     */
    private String display;

    /**
     * Icon.
     */
    private String icon;

    /**
     * Top flag.
     */
    private int top;

    /**
     * Timestamp.
     */
    private long timestamp;

    /**
     * Top timestamp.
     */
    private long topTimestamp;

    /**
     * Sequence number.
     */
    private long sn;

    public String getName() {
        return name;
    }

    public String getDisplay() {
        return display;
    }

    public String getIcon() {
        return icon;
    }

    public int getTop() {
        return top;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTopTimestamp() {
        return topTimestamp;
    }

    public long getSn() {
        return sn;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CubeContact) {
            CubeContact contact = (CubeContact) obj;
            // The other contact's name must be non-null, since equals is called on it; a
            // non-CubeContact argument falls back to Object identity.
            return contact.getName().equals(this.name);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "CubeContact{" +
                "name='" + name + '\'' +
                ", display='" + display + '\'' +
                ", icon='" + icon + '\'' +
                ", top=" + top +
                ", timestamp=" + timestamp +
                ", topTimestamp=" + topTimestamp +
                ", sn=" + sn +
                '}';
    }

    public static CubeContact convertJson2Entity(JSONObject jsonObject) {
        CubeContact cubeContact = new CubeContact();

        try {
            // Each missing key falls back to a default: "" for name, 0 for top and topTimestamp.
            cubeContact.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            cubeContact.top = jsonObject.has("top") ? jsonObject.getInt("top") : 0;
            cubeContact.topTimestamp = jsonObject.has("topTimestamp") ? jsonObject.getLong("topTimestamp") : 0;
        } catch (JSONException e) {
            // A key present with the wrong type throws JSONException; the trace is printed and the
            // partly filled contact is still returned, e.g. a non-numeric top keeps the name
            // already set and leaves top and topTimestamp at 0.
            e.printStackTrace();
        }

        return cubeContact;
    }
}
