/*
 * Part of the stand-in for the Cube server: share desktops. Each is a group of type share_desktop
 * on the group store, made by "group.create", with the host that this stand-in listens on and the
 * share and receive ports that it hands out; "sdMembers" are the members that joined it. The remote
 * desktop's picture is a renderer and is not carried. Each notice's data is the share desktop
 * ("sd"), the operator's profile ("user") and the other user concerned ("from").
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ShareDesktopArea {

    private final CubeServer server;

    private final GroupArea store;

    /** The last port handed out. */
    private int lastPort = 50000;

    /** Pending applications, as "share desktop id/applicant". */
    private final Set<String> applications = new HashSet<>();

    ShareDesktopArea(CubeServer s) {
        this.server = s;
        this.store = s.groups;
        s.on("shareDesktop.join", (c, d) -> {
            JsonObject g = desktop(d);
            if (!GroupArea.has(g, "members", c.cubeId)) {
                throw new CubeServer.Refused(403, c.cubeId + " is not a member");
            }
            this.store.addTo(g, "sdMembers", c.cubeId, "member");
            JsonObject data = data(c, g, null);
            data.add("host", g.get("host"));
            data.add("port", g.get("sharePort"));
            return this.server.groupActions.tell(c, g, "shareDesktop.joined", data, Collections.emptyList());
        });
        s.on("shareDesktop.quit", (c, d) -> {
            JsonObject g = desktop(d);
            if (!GroupArea.removeFrom(g, "members", c.cubeId)) {
                throw new CubeServer.Refused(404, c.cubeId + " is not a member");
            }
            GroupArea.removeFrom(g, "sdMembers", c.cubeId);
            JsonObject data = data(c, g, null);
            return this.server.groupActions.tell(c, g, "shareDesktop.quited", data, Collections.emptyList());
        });
        s.on("shareDesktop.apply", (c, d) -> {
            JsonObject g = desktop(d);
            this.applications.add(g.get("groupId").getAsString() + "/" + c.cubeId);
            List<String> managers = GroupArea.ids(g, "masters");
            managers.add(g.get("owner").getAsString());
            JsonObject data = data(c, g, null);
            s.notify(c, managers, "shareDesktop.applied", data);
            return data;
        });
        s.on("shareDesktop.acceptApply", (c, d) -> answerApply(c, d, "shareDesktop.applyAccepted"));
        s.on("shareDesktop.rejectApply", (c, d) -> answerApply(c, d, "shareDesktop.applyRejected"));
        s.on("shareDesktop.invite", (c, d) -> {
            JsonObject g = desktop(d);
            List<String> users = CubeServer.strings(d, "users");
            for (String u : users) {
                this.store.addTo(g, "invites", u, "member");
            }
            return this.server.groupActions.tell(c, g, "shareDesktop.invited", data(c, g, null), users);
        });
        s.on("shareDesktop.acceptInvite", (c, d) -> answerInvite(c, d, "shareDesktop.inviteAccepted"));
        s.on("shareDesktop.rejectInvite", (c, d) -> answerInvite(c, d, "shareDesktop.inviteRejected"));
        s.on("shareDesktop.query", (c, d) -> {
            List<String> ids = CubeServer.strings(d, "ids");
            JsonArray sds = new JsonArray();
            for (JsonObject g : this.store.groups.values()) {
                if (g.has("desktopId") && ids.contains(g.get("desktopId").getAsString())) {
                    sds.add(g);
                }
            }
            return UserArea.with("sds", sds);
        });
        s.on("shareDesktop.sync", (c, d) -> {
            JsonArray sds = new JsonArray();
            for (JsonObject g : this.store.groups.values()) {
                if (g.has("desktopId") && GroupArea.has(g, "members", c.cubeId)) {
                    sds.add(g);
                }
            }
            return UserArea.with("sds", sds);
        });
    }

    /** Makes a new group a share desktop: its host, ports, desktop id and joined members. */
    void open(JsonObject g) {
        g.addProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
        g.addProperty("sharePort", ++this.lastPort);
        g.addProperty("receivePort", ++this.lastPort);
        g.addProperty("desktopId", g.get("groupId").getAsString().substring(1));
        g.add("sdMembers", new JsonArray());
    }

    /** The share desktop named cubeId; refused with 404 when there is none. */
    private JsonObject desktop(JsonObject d) throws CubeServer.Refused {
        JsonObject g = this.store.get(CubeServer.string(d, "cubeId"));
        if (!g.has("desktopId")) {
            throw new CubeServer.Refused(404, "No share desktop " + g.get("groupId").getAsString());
        }
        return g;
    }

    /** The owner or a master answers the application of the user named user. */
    private JsonObject answerApply(CubeServer.Client c, JsonObject d, String action) throws CubeServer.Refused {
        JsonObject g = desktop(d);
        String applicant = CubeServer.string(d, "user");
        if (!GroupArea.isManager(g, c.cubeId)) {
            throw new CubeServer.Refused(403, c.cubeId + " doesn't manage " + g.get("groupId").getAsString());
        }
        if (!this.applications.remove(g.get("groupId").getAsString() + "/" + applicant)) {
            throw new CubeServer.Refused(404, "No application from " + applicant);
        }
        if (action.equals("shareDesktop.applyAccepted")) {
            this.store.addTo(g, "members", applicant, "member");
        }
        return this.server.groupActions.tell(c, g, action, data(c, g, applicant), Collections.singletonList(applicant));
    }

    /** The operator answers the invitation of the user named user (the inviter). */
    private JsonObject answerInvite(CubeServer.Client c, JsonObject d, String action) throws CubeServer.Refused {
        JsonObject g = desktop(d);
        String inviter = CubeServer.string(d, "user");
        this.store.answerInvite(g, c.cubeId, action.equals("shareDesktop.inviteAccepted"), c.cubeId + " is not invited");
        return this.server.groupActions.tell(c, g, action, data(c, g, inviter), Collections.singletonList(inviter));
    }

    private JsonObject data(CubeServer.Client c, JsonObject g, String from) {
        JsonObject data = UserArea.with("sd", g);
        data.add("user", this.server.users.profile(c.cubeId).deepCopy());
        if (from != null) {
            data.add("from", this.server.users.profile(from).deepCopy());
        }
        return data;
    }
}
