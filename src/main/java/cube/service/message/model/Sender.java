/*
 * Identifies the sending party by cube id with an optional display name and writes itself as the
 * JSON for "from". A sender with neither an id nor a display name gives an empty object.
 */
package cube.service.message.model;

import cube.service.call.model.Peer;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Sender extends Peer {

    private static final long serialVersionUID = -9061254626600082309L;

    private String displayName;

    public Sender(String cubeId) {
        super(cubeId);
    }

    public Sender(String cubeId, String displayName) {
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
     * Writes "name" only for a non-null id and "displayName" only when set; e.g. id "u1" with
     * display name "Sales" gives both keys, id "u1" alone gives only name.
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
}
