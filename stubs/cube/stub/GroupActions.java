/*
 * Part of the stand-in for the Cube server: the "group" actions on the group store. Each change is
 * told to the devices of the group's members and of the other users it concerns; the operator's
 * own device learns from the answer, which carries the notice's data.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GroupActions {

    private final CubeServer server;

    private final GroupArea store;

    /** The users waiting for an answer to their application, by group id. */
    private final Map<String, Set<String>> applications = new HashMap<>();

    GroupActions(CubeServer s) {
        this.server = s;
        this.store = s.groups;
        s.on("group.create", (c, d) -> {
            JsonObject config = d.getAsJsonObject("config");
            String type = config.has("type") ? config.get("type").getAsString() : "normal";
            String name = config.has("displayName") ? config.get("displayName").getAsString() : null;
            JsonObject g = this.store.create("g", type, name, c.cubeId);
            g.add("open", config.get("isOpen"));
            g.add("maxNumber", config.get("maxNumber"));
            for (String m : CubeServer.strings(config, "members")) {
                this.store.addTo(g, "members", m, "member");
            }
            for (String m : CubeServer.strings(config, "masters")) {
                this.store.addTo(g, "members", m, "master");
                this.store.addTo(g, "masters", m, "master");
            }
            List<String> invited = CubeServer.strings(config, "invites");
            for (String m : invited) {
                this.store.addTo(g, "invites", m, "member");
            }
            if (type.equals("share_desktop")) {
                s.desktops.open(g);
            }
            JsonObject data = tell(c, g, "group.created", data(g, null, null), Collections.emptyList());
            if (!invited.isEmpty()) {
                s.notify(c, invited, "group.invited", data(g, invited, null));
            }
            return data;
        });
        s.on("group.destroy", (c, d) -> {
            JsonObject g = group(d);
            if (!c.cubeId.equals(g.get("owner").getAsString())) {
                throw new CubeServer.Refused(403, "Only the owner destroys " + g.get("groupId").getAsString());
            }
            JsonObject data = tell(c, g, "group.destroyed", data(g, null, null), Collections.emptyList());
            this.store.groups.remove(g.get("groupId").getAsString());
            return data;
        });
        s.on("group.quit", (c, d) -> {
            JsonObject g = group(d);
            if (!GroupArea.removeFrom(g, "members", c.cubeId)) {
                throw new CubeServer.Refused(404, c.cubeId + " is not a member");
            }
            GroupArea.removeFrom(g, "masters", c.cubeId);
            return tell(c, g, "group.quited", data(g, null, null), Collections.emptyList());
        });
        s.on("group.update", (c, d) -> {
            JsonObject changes = d.getAsJsonObject("group");
            JsonObject g = managed(c, changes);
            for (String k : new String[] {"displayName", "avatar", "open", "maxNumber", "expired", "bindGroupId"}) {
                if (changes.has(k)) {
                    g.add(k, changes.get(k));
                }
            }
            return tell(c, g, "group.updated", data(g, null, null), Collections.emptyList());
        });
        s.on("group.addMembers", (c, d) -> change(c, d, "group.memberAdded", true, "members"));
        s.on("group.removeMembers", (c, d) -> change(c, d, "group.memberRemoved", false, "members", "masters"));
        s.on("group.addMaster", (c, d) -> change(c, d, "group.masterAdded", true, "members", "masters"));
        s.on("group.removeMaster", (c, d) -> change(c, d, "group.masterRemoved", false, "masters"));
        s.on("group.invite", (c, d) -> {
            JsonObject g = group(d);
            List<String> ids = CubeServer.strings(d, "cubeIds");
            for (String id : ids) {
                this.store.addTo(g, "invites", id, "member");
            }
            return tell(c, g, "group.invited", data(g, ids, null), ids);
        });
        s.on("group.acceptInvite", (c, d) -> answerInvite(c, d, "group.inviteJoined"));
        s.on("group.rejectInvite", (c, d) -> answerInvite(c, d, "group.inviteRejected"));
        s.on("group.apply", (c, d) -> {
            JsonObject g = group(d);
            this.applications.computeIfAbsent(g.get("groupId").getAsString(), k -> new LinkedHashSet<>()).add(c.cubeId);
            List<String> managers = GroupArea.ids(g, "masters");
            managers.add(g.get("owner").getAsString());
            JsonObject data = data(g, null, g.get("owner").getAsString());
            s.notify(c, managers, "group.applied", data);
            return data;
        });
        s.on("group.acceptApply", (c, d) -> answerApply(c, d, "group.applyJoined"));
        s.on("group.rejectApply", (c, d) -> answerApply(c, d, "group.applyRejected"));
        s.on("group.list", (c, d) -> {
            JsonArray mine = new JsonArray();
            for (JsonObject g : this.store.groups.values()) {
                if (GroupArea.has(g, "members", c.cubeId)) {
                    mine.add(g);
                }
            }
            int size = d.get("pageSize").getAsInt();
            int from = Math.min(mine.size(), Math.max(0, d.get("page").getAsInt() - 1) * size);
            JsonArray groups = new JsonArray();
            for (int i = from; i < Math.min(mine.size(), from + size); i++) {
                groups.add(mine.get(i));
            }
            JsonObject page = new JsonObject();
            page.addProperty("offset", from);
            page.addProperty("count", groups.size());
            page.addProperty("total", mine.size());
            JsonObject answer = UserArea.with("groups", groups);
            answer.add("page", page);
            return answer;
        });
        s.on("group.get", (c, d) -> UserArea.with("group", group(d)));
    }

    private JsonObject group(JsonObject d) throws CubeServer.Refused {
        return this.store.get(CubeServer.string(d, "groupId"));
    }

    /** The group named in d, refused unless the operator is its owner or one of its masters. */
    private JsonObject managed(CubeServer.Client c, JsonObject d) throws CubeServer.Refused {
        JsonObject g = group(d);
        if (!GroupArea.isManager(g, c.cubeId)) {
            throw new CubeServer.Refused(403, c.cubeId + " doesn't manage " + g.get("groupId").getAsString());
        }
        return g;
    }

    /** Adds the users to, or removes them from, the lists, by a manager, and tells everyone concerned. */
    private JsonObject change(CubeServer.Client c, JsonObject d, String action, boolean add, String... lists)
            throws CubeServer.Refused {
        JsonObject g = managed(c, d);
        List<String> ids = CubeServer.strings(d, "cubeIds");
        boolean master = action.startsWith("group.master");
        for (String id : ids) {
            for (String list : lists) {
                if (add) {
                    this.store.addTo(g, list, id, master ? "master" : "member");
                } else {
                    GroupArea.removeFrom(g, list, id);
                }
            }
            for (JsonElement m : g.getAsJsonArray("members")) {
                if (master && m.getAsJsonObject().get("cubeId").getAsString().equals(id)) {
                    m.getAsJsonObject().addProperty("role", add ? "MASTER" : "MEMBER");
                }
            }
        }
        return tell(c, g, action, data(g, ids, null), ids);
    }

    /** The operator answers the invitation of the user named cubeId (the inviter). */
    private JsonObject answerInvite(CubeServer.Client c, JsonObject d, String action) throws CubeServer.Refused {
        JsonObject g = group(d);
        String inviter = CubeServer.string(d, "cubeId");
        this.store.answerInvite(g, c.cubeId, action.equals("group.inviteJoined"), c.cubeId + " is not invited");
        return tell(c, g, action, data(g, null, inviter), Collections.singletonList(inviter));
    }

    /** A manager answers the application of the user named cubeId. */
    private JsonObject answerApply(CubeServer.Client c, JsonObject d, String action) throws CubeServer.Refused {
        JsonObject g = managed(c, d);
        String applicant = CubeServer.string(d, "cubeId");
        Set<String> waiting = this.applications.get(g.get("groupId").getAsString());
        if (waiting == null || !waiting.remove(applicant)) {
            throw new CubeServer.Refused(404, "No application from " + applicant);
        }
        if (action.equals("group.applyJoined")) {
            this.store.addTo(g, "members", applicant, "member");
        }
        return tell(c, g, action, data(g, null, applicant), Collections.singletonList(applicant));
    }

    /** A notice's data: the group, and the users and the user it names. */
    JsonObject data(JsonObject g, Collection<String> users, String user) {
        JsonObject data = UserArea.with("group", g);
        if (users != null) {
            List<JsonElement> profiles = new ArrayList<>();
            for (String id : users) {
                profiles.add(this.server.users.profile(id));
            }
            data.add("users", CubeServer.array(profiles).deepCopy());
        }
        if (user != null) {
            data.add("user", this.server.users.profile(user).deepCopy());
        }
        return data;
    }

    /** Tells the group's members and the other users of the change; gives the data for the answer. */
    JsonObject tell(CubeServer.Client c, JsonObject g, String action, JsonObject data, Collection<String> also) {
        Set<String> to = new LinkedHashSet<>(GroupArea.ids(g, "members"));
        to.addAll(also);
        this.server.notify(c, to, action, data);
        return data;
    }
}
