/*
 * Part of the stand-in for the Cube server: conferences. Each is a group of its conference type in
 * the group store, with the Conference fields besides (number, the media server's host and port,
 * times, custom data, the status of each member and the control actions taken). Config members
 * are invited; accepting or joining makes a member, and joining puts the member in the call. The
 * media itself is a device and is not carried.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConferenceArea {

    /** The status field that each control action sets to its value. */
    private final static Map<String, String> FIELDS = Map.of("mute", "canSpeak", "deaf", "canHear",
            "vmute", "videoEnabled", "presenter", "talking");

    private final CubeServer server;

    private final GroupArea groups;

    /** The ids of the group store's conferences, in the order they were made. */
    private final List<String> ids = new ArrayList<>();

    private int lastNumber = 800000;

    ConferenceArea(CubeServer s) {
        this.server = s;
        this.groups = s.groups;
        s.on("conference.create", this::create);
        s.on("conference.destroy", (c, d) -> {
            JsonObject g = conference(d);
            if (!GroupArea.isManager(g, c.cubeId)) {
                throw new CubeServer.Refused(403, "Only the owner or a master may destroy " + g.get("groupId"));
            }
            this.ids.remove(g.get("groupId").getAsString());
            this.groups.groups.remove(g.get("groupId").getAsString());
            return tell(c, g, everyone(g), "conference.destroyed", new JsonObject());
        });
        s.on("conference.join", (c, d) -> {
            JsonObject g = conference(d);
            GroupArea.removeFrom(g, "invites", c.cubeId);
            this.groups.addTo(g, "members", c.cubeId, "member");
            JsonObject st = status(g, c.cubeId);
            st.addProperty("call", true);
            st.addProperty("deviceId", c.deviceId);
            return tell(c, g, everyone(g), "conference.joined", new JsonObject());
        });
        s.on("conference.quit", (c, d) -> {
            JsonObject g = conference(d);
            member(g, c.cubeId);
            status(g, c.cubeId).addProperty("call", false);
            return tell(c, g, everyone(g), "conference.quited", new JsonObject());
        });
        s.on("conference.invite", (c, d) -> {
            JsonObject g = conference(d);
            List<String> invitees = new ArrayList<>();
            JsonArray invited = new JsonArray();
            for (String u : CubeServer.strings(d, "invitees")) {
                if (!GroupArea.has(g, "members", u) && this.groups.addTo(g, "invites", u, "member") != null) {
                    invitees.add(u);
                    invited.add(this.server.users.profile(u));
                }
            }
            return tell(c, g, invitees, "conference.invited", UserArea.with("members", invited));
        });
        s.on("conference.accept", (c, d) -> answerInvite(c, d, true));
        s.on("conference.reject", (c, d) -> answerInvite(c, d, false));
        s.on("conference.control", this::control);
        s.on("conference.get", (c, d) -> UserArea.with("conference", conference(d)));
        s.on("conference.query", (c, d) -> {
            List<String> types = CubeServer.strings(d, "types");
            List<String> bound = CubeServer.strings(d, "groupIds");
            JsonArray found = new JsonArray();
            for (String id : this.ids) {
                JsonObject g = this.groups.groups.get(id);
                boolean match = d.has("groupIds")
                        ? g.has("bindGroupId") && bound.contains(g.get("bindGroupId").getAsString())
                        : everyone(g).contains(c.cubeId)
                                && (!d.has("types") || types.contains(g.get("type").getAsString()));
                if (match) {
                    found.add(g);
                }
            }
            return UserArea.with("conferences", found);
        });
    }

    private JsonElement create(CubeServer.Client c, JsonObject d) throws CubeServer.Refused {
        JsonObject config = d.getAsJsonObject("config");
        String name = CubeServer.string(config, "displayName");
        if (!config.get("force").getAsBoolean()) {
            for (String id : this.ids) {
                if (name.equals(this.groups.groups.get(id).get("displayName").getAsString())) {
                    throw new CubeServer.Refused(409, "A conference named " + name + " exists: " + id);
                }
            }
        }
        JsonObject g = this.groups.create("c", CubeServer.string(config, "type"), name, c.cubeId);
        String id = g.get("groupId").getAsString();
        g.addProperty("conferenceId", id);
        g.addProperty("number", config.has("number") ? config.get("number").getAsString()
                : String.valueOf(++this.lastNumber));
        g.addProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
        g.addProperty("port", this.server.getPort());
        g.add("open", config.get("isOpen"));
        for (String k : new String[] {"maxNumber", "expired", "bindGroupId", "isMux", "duration", "maxMember",
                "autoNotify", "custom"}) {
            if (config.has(k)) {
                g.add(k, config.get(k));
            }
        }
        long start = config.get("startTime").getAsLong();
        g.addProperty("startTime", start > 0 ? start : System.currentTimeMillis());
        g.add("status", new JsonObject());
        g.add("actions", new JsonArray());
        status(g, c.cubeId);
        for (String m : CubeServer.strings(config, "masters")) {
            this.groups.addTo(g, "members", m, "master");
            this.groups.addTo(g, "masters", m, "master");
            status(g, m);
        }
        Set<String> invitees = new LinkedHashSet<>(CubeServer.strings(config, "members"));
        invitees.addAll(CubeServer.strings(config, "invites"));
        for (String u : invitees) {
            if (!GroupArea.has(g, "members", u)) {
                this.groups.addTo(g, "invites", u, "member");
            }
        }
        this.ids.add(id);
        return tell(c, g, everyone(g), "conference.created", new JsonObject());
    }

    private JsonElement answerInvite(CubeServer.Client c, JsonObject d, boolean accept) throws CubeServer.Refused {
        JsonObject g = conference(d);
        String inviter = CubeServer.string(d, "inviter");
        this.groups.answerInvite(g, c.cubeId, accept, c.cubeId + " is not invited to " + g.get("groupId"));
        if (accept) {
            status(g, c.cubeId);
        }
        List<String> told = GroupArea.ids(g, "members");
        told.add(inviter);
        JsonObject data = UserArea.with("inviter", this.server.users.profile(inviter));
        return tell(c, g, told, accept ? "conference.acceptInvited" : "conference.rejectInvited", data);
    }

    /**
     * Changes a member's status by one control action and records the action. Members may mute or
     * unmute their own audio and video; anything else needs the owner or a master.
     */
    private JsonElement control(CubeServer.Client c, JsonObject d) throws CubeServer.Refused {
        JsonObject g = conference(d);
        String member = CubeServer.string(d, "member");
        String action = CubeServer.string(d, "action");
        boolean value = d.get("value").getAsBoolean();
        boolean own = member.equals(c.cubeId) && (action.equals("mute") || action.equals("vmute"));
        if (!own && !GroupArea.isManager(g, c.cubeId)) {
            throw new CubeServer.Refused(403, c.cubeId + " may not control " + member + " in " + g.get("groupId"));
        }
        member(g, member);
        Collection<String> told = everyone(g);
        JsonObject st = status(g, member);
        switch (action) {
            case "voice":
                st.addProperty("canSpeak", true);
                st.addProperty("canHear", true);
                break;
            case "video":
                st.addProperty("videoEnabled", true);
                st.addProperty("canWatch", true);
                break;
            case "floor":
                for (Map.Entry<String, JsonElement> e : g.getAsJsonObject("status").entrySet()) {
                    e.getValue().getAsJsonObject().addProperty("isSpeaker", e.getKey().equals(member));
                }
                break;
            case "kick":
                for (String list : new String[] {"members", "masters", "invites"}) {
                    GroupArea.removeFrom(g, list, member);
                }
                g.getAsJsonObject("status").remove(member);
                break;
            default:
                if (!FIELDS.containsKey(action)) {
                    throw new CubeServer.Refused(400, "Unknown control action " + action);
                }
                st.addProperty(FIELDS.get(action), value);
                break;
        }
        JsonObject control = new JsonObject();
        control.add("control", this.server.users.profile(c.cubeId));
        control.add("controlled", this.server.users.profile(member));
        control.addProperty("action", action);
        control.addProperty("timestamp", System.currentTimeMillis());
        g.getAsJsonArray("actions").add(control);
        return tell(c, g, told, "conference.controlled", UserArea.with("control", control));
    }

    /** The conference of the data's conferenceId; refused with 404 when there is none. */
    private JsonObject conference(JsonObject d) throws CubeServer.Refused {
        String id = CubeServer.string(d, "conferenceId");
        if (!this.ids.contains(id)) {
            throw new CubeServer.Refused(404, "No conference " + id);
        }
        return this.groups.get(id);
    }

    private static void member(JsonObject g, String cubeId) throws CubeServer.Refused {
        if (!GroupArea.has(g, "members", cubeId)) {
            throw new CubeServer.Refused(404, cubeId + " is not a member of " + g.get("groupId"));
        }
    }

    /** A member's MemberStatus, made with its defaults on first use. */
    private static JsonObject status(JsonObject g, String cubeId) {
        JsonObject all = g.getAsJsonObject("status");
        if (!all.has(cubeId)) {
            JsonObject st = new JsonObject();
            st.addProperty("call", false);
            st.addProperty("isSpeaker", false);
            st.addProperty("canSpeak", true);
            st.addProperty("canHear", true);
            st.addProperty("canWatch", true);
            st.addProperty("videoEnabled", false);
            st.addProperty("talking", false);
            all.add(cubeId, st);
        }
        return all.getAsJsonObject(cubeId);
    }

    /** The members and the invitees. */
    private static Set<String> everyone(JsonObject g) {
        Set<String> all = new LinkedHashSet<>(GroupArea.ids(g, "members"));
        all.addAll(GroupArea.ids(g, "invites"));
        return all;
    }

    /** Answers with the data and the conference, and queues the same to the users and the operator's other devices. */
    private JsonObject tell(CubeServer.Client c, JsonObject g, Collection<String> users, String action, JsonObject data) {
        data.add("conference", g.deepCopy());
        this.server.notify(c, users, action, data);
        return data;
    }
}
