/*
 * Part of the stand-in for the Cube server: the group store. Groups, conferences, whiteboards and
 * share desktops are all groups here, told apart by their type; each is kept as the JSON of the
 * Group model (groupId, displayName, owner, founder, type, open, maxNumber, created, masters,
 * members, invites, guests; members are Member objects with cubeId, displayName and role).
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GroupArea {

    private final CubeServer server;

    /** Every group of every type, by id, in the order they were made. */
    final Map<String, JsonObject> groups = new LinkedHashMap<>();

    private int lastId = 1000;

    GroupArea(CubeServer s) {
        this.server = s;
    }

    /**
     * A new group of the type, with the owner as owner, founder and first member; the id is the
     * prefix and a number ("g" marks a group id to messages, "c" a conference's).
     */
    JsonObject create(String prefix, String type, String name, String owner) {
        JsonObject g = new JsonObject();
        String id = prefix + (++this.lastId);
        g.addProperty("groupId", id);
        g.addProperty("displayName", name);
        g.addProperty("type", type);
        g.addProperty("owner", owner);
        g.addProperty("founder", owner);
        g.addProperty("open", true);
        g.addProperty("created", System.currentTimeMillis());
        for (String list : new String[] {"masters", "members", "invites", "guests"}) {
            g.add(list, new JsonArray());
        }
        addTo(g, "members", owner, "owner");
        this.groups.put(id, g);
        return g;
    }

    /** The group of that id; refused with 404 when there is none. */
    JsonObject get(String id) throws CubeServer.Refused {
        JsonObject g = id == null ? null : this.groups.get(id);
        if (g == null) {
            throw new CubeServer.Refused(404, "No group " + id);
        }
        return g;
    }

    /** The cube ids in one of the group's lists ("members", "masters", "invites", "guests"). */
    static List<String> ids(JsonObject g, String list) {
        List<String> ids = new ArrayList<>();
        for (JsonElement m : g.getAsJsonArray(list)) {
            ids.add(m.getAsJsonObject().get("cubeId").getAsString());
        }
        return ids;
    }

    static boolean has(JsonObject g, String list, String cubeId) {
        return ids(g, list).contains(cubeId);
    }

    /** Adds a Member to one of the group's lists, unless it is there already. */
    JsonObject addTo(JsonObject g, String list, String cubeId, String role) {
        if (has(g, list, cubeId)) {
            return null;
        }
        JsonObject m = this.server.users.profile(cubeId).deepCopy();
        // As MemberRole's names, which Gson reads into Member.role.
        m.addProperty("role", role.toUpperCase(java.util.Locale.ROOT));
        m.addProperty("joinTime", System.currentTimeMillis());
        g.getAsJsonArray(list).add(m);
        return m;
    }

    /** Takes the user off the group's invites (refused with 404 when not there) and, on accept, adds them as a member. */
    void answerInvite(JsonObject g, String cubeId, boolean accept, String refusal) throws CubeServer.Refused {
        if (!removeFrom(g, "invites", cubeId)) {
            throw new CubeServer.Refused(404, refusal);
        }
        if (accept) {
            addTo(g, "members", cubeId, "member");
        }
    }

    /** Removes a cube id from one of the group's lists; true when it was there. */
    static boolean removeFrom(JsonObject g, String list, String cubeId) {
        JsonArray a = g.getAsJsonArray(list);
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).getAsJsonObject().get("cubeId").getAsString().equals(cubeId)) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Whether the user is the group's owner or one of its masters. */
    static boolean isManager(JsonObject g, String cubeId) {
        return cubeId.equals(g.get("owner").getAsString()) || has(g, "masters", cubeId);
    }
}
