/*
 * Identifies the receiving party by cube id with an optional display name and gives the JSON for
 * "to". MessageEntity clones it when the group id must replace the id in its output, leaving this
 * instance as it was.
 */
package cube.service.message.model;

import cube.service.call.model.Peer;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends Peer {

    private static final long serialVersionUID = 2117016670654658923L;

    private String displayName;

    public Receiver(String cubeId) {
        super(cubeId);
    }

    public Receiver(String cubeId, String displayName) {
        super(cubeId);
        this.displayName = displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Writes "name" only for a non-null id and "displayName" only when set; e.g. a receiver built
     * from "g100" alone gives an object holding only name "g100".
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            if (null != this.getCubeId()) {
                json.put("name", this.getCubeId());
            }

            if (null != this.displayName) {
                json.put("displayName", this.displayName);
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    /**
     * Returns null if clone throws CloneNotSupportedException, after printing the stack trace.
     */
    public Receiver getClone(){
        Receiver newReceiver = null;
        try {
            newReceiver = (Receiver) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newReceiver;
    }
}
