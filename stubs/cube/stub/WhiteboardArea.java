/*
 * Part of the stand-in for the Cube server: whiteboards. Each is a group of type share_wb in the
 * group store, with its slides (one page for each shared file, after the blank page 0); this area
 * keeps every drawing change with its time and each whiteboard's page, and tells the members.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class WhiteboardArea {

    private final static String TYPE = "share_wb";

    private final CubeServer server;

    private final GroupArea groups;

    /** Every drawing change in order: groupId, cubeId, time and the change's text. */
    private final List<JsonObject> records = new ArrayList<>();

    /** Each whiteboard's page, by id; 0 when not there. */
    private final Map<String, Integer> pages = new HashMap<>();

    WhiteboardArea(CubeServer s) {
        this.server = s;
        this.groups = s.groups;
        s.on("wb.create", (c, d) -> {
            JsonObject config = d.getAsJsonObject("config");
            JsonObject wb = this.groups.create("w", TYPE,
                    config.has("displayName") ? config.get("displayName").getAsString() : null, c.cubeId);
            wb.addProperty("whiteboardId", wb.get("groupId").getAsString());
            wb.addProperty("open", config.get("isOpen").getAsBoolean());
            wb.add("whiteboardSlides", new JsonArray());
            for (String m : CubeServer.strings(config, "members")) {
                this.groups.addTo(wb, "members", m, "member");
            }
            for (String m : CubeServer.strings(config, "invites")) {
                this.groups.addTo(wb, "invites", m, "member");
            }
            return tell(c, concerned(wb), "wb.created", data(wb));
        });
        s.on("wb.destroy", (c, d) -> {
            JsonObject wb = whiteboard(d);
            if (!GroupArea.isManager(wb, c.cubeId)) {
                throw new CubeServer.Refused(403, c.cubeId + " may not destroy " + wb.get("groupId"));
            }
            this.groups.groups.remove(wb.get("groupId").getAsString());
            return tell(c, concerned(wb), "wb.destroyed", data(wb));
        });
        s.on("wb.join", (c, d) -> {
            JsonObject wb = whiteboard(d);
            if (!wb.get("open").getAsBoolean() && !GroupArea.has(wb, "invites", c.cubeId)) {
                throw new CubeServer.Refused(403, c.cubeId + " is not invited to " + wb.get("groupId"));
            }
            GroupArea.removeFrom(wb, "invites", c.cubeId);
            this.groups.addTo(wb, "members", c.cubeId, "member");
            return board(tell(c, GroupArea.ids(wb, "members"), "wb.joined", data(wb)));
        });
        s.on("wb.quit", (c, d) -> {
            JsonObject wb = member(c, d);
            GroupArea.removeFrom(wb, "members", c.cubeId);
            return tell(c, GroupArea.ids(wb, "members"), "wb.quited", data(wb));
        });
        s.on("wb.invite", (c, d) -> {
            JsonObject wb = member(c, d);
            List<String> invited = CubeServer.strings(d, "members");
            JsonArray users = new JsonArray();
            for (String m : invited) {
                this.groups.addTo(wb, "invites", m, "member");
                users.add(this.server.users.profile(m).deepCopy());
            }
            JsonObject data = data(wb);
            data.add("users", users);
            invited.addAll(GroupArea.ids(wb, "members"));
            return tell(c, invited, "wb.invited", data);
        });
        s.on("wb.accept", (c, d) -> board(answerInvite(c, d, true)));
        s.on("wb.reject", (c, d) -> answerInvite(c, d, false));
        s.on("wb.draw", (c, d) -> {
            JsonObject wb = member(c, d);
            JsonObject record = new JsonObject();
            record.add("groupId", wb.get("groupId"));
            record.addProperty("cubeId", c.cubeId);
            record.addProperty("time", System.currentTimeMillis());
            record.addProperty("change", CubeServer.string(d, "change"));
            this.records.add(record);
            JsonObject data = new JsonObject();
            data.add("groupId", wb.get("groupId"));
            data.add("change", record.get("change"));
            this.server.notify(c, GroupArea.ids(wb, "members"), "wb.drawn", data);
            return null;
        });
        s.on("wb.share", (c, d) -> {
            JsonObject wb = member(c, d);
            String key = CubeServer.string(d, "key");
            String name = CubeServer.string(d, "name");
            int size = this.server.files.content(key).length;
            JsonArray urls = new JsonArray();
            urls.add(key);
            JsonObject file = new JsonObject();
            file.addProperty("account", c.cubeId);
            file.addProperty("origin", name);
            file.addProperty("alias", key);
            file.addProperty("size", size);
            file.add("urls", urls);
            JsonArray slides = wb.getAsJsonArray("whiteboardSlides");
            JsonObject slide = file.deepCopy();
            slide.add("whiteboardId", wb.get("groupId"));
            slide.addProperty("cubeId", c.cubeId);
            slide.addProperty("page", slides.size() + 1);
            slide.addProperty("url", key);
            slides.add(slide);
            JsonObject data = data(wb);
            data.add("file", file);
            return tell(c, GroupArea.ids(wb, "members"), "wb.shared", data);
        });
        s.on("wb.files", (c, d) -> {
            JsonObject answer = new JsonObject();
            answer.add("slides", member(c, d).getAsJsonArray("whiteboardSlides").deepCopy());
            return answer;
        });
        s.on("wb.page", (c, d) -> {
            JsonObject wb = member(c, d);
            int page = d.get("page").getAsInt();
            if (page < 0 || page > wb.getAsJsonArray("whiteboardSlides").size()) {
                throw new CubeServer.Refused(400, "No page " + page + " in " + wb.get("groupId"));
            }
            this.pages.put(wb.get("groupId").getAsString(), page);
            JsonObject data = data(wb);
            data.addProperty("page", page);
            return tell(c, GroupArea.ids(wb, "members"), "wb.paged", data);
        });
        s.on("wb.records", (c, d) -> {
            JsonPrimitive id = member(c, d).getAsJsonPrimitive("groupId");
            boolean after = d.get("after").getAsBoolean();
            long anchor = d.get("anchor").getAsLong();
            return records(r -> id.equals(r.get("groupId"))
                    && (after ? time(r) > anchor : time(r) < anchor));
        });
        s.on("wb.history", (c, d) -> {
            JsonPrimitive name = new JsonPrimitive(CubeServer.string(d, "description"));
            long start = d.get("start").getAsLong();
            long end = d.get("end").getAsLong();
            return records(r -> {
                JsonObject wb = this.groups.groups.get(r.get("groupId").getAsString());
                return wb != null && name.equals(wb.get("displayName")) && GroupArea.has(wb, "members", c.cubeId)
                        && time(r) >= start && time(r) <= end;
            });
        });
        s.on("wb.query", (c, d) -> {
            List<String> ids = CubeServer.strings(d, "groupIds");
            return whiteboards(wb -> ids.contains(wb.get("groupId").getAsString()), 0, Integer.MAX_VALUE);
        });
        s.on("wb.queryByCubeId", (c, d) -> {
            String cubeId = CubeServer.string(d, "cubeId");
            int size = d.get("size").getAsInt();
            long skip = (long) d.get("page").getAsInt() * size;
            return whiteboards(wb -> GroupArea.has(wb, "members", cubeId), skip, size);
        });
    }

    /** Takes (accept) or turns down an invitation and tells the members and the inviter. */
    private JsonObject answerInvite(CubeServer.Client c, JsonObject d, boolean accept) throws CubeServer.Refused {
        JsonObject wb = whiteboard(d);
        String inviter = CubeServer.string(d, "inviter");
        this.groups.answerInvite(wb, c.cubeId, accept, c.cubeId + " is not invited to " + wb.get("groupId"));
        JsonObject data = data(wb);
        data.add("inviter", this.server.users.profile(inviter).deepCopy());
        List<String> told = GroupArea.ids(wb, "members");
        told.add(inviter);
        return tell(c, told, accept ? "wb.inviteAccepted" : "wb.inviteRejected", data);
    }

    /** The whiteboard that the request names; refused with 404 when there is none. */
    private JsonObject whiteboard(JsonObject d) throws CubeServer.Refused {
        JsonObject wb = this.groups.get(CubeServer.string(d, "groupId"));
        if (!TYPE.equals(wb.get("type").getAsString())) {
            throw new CubeServer.Refused(404, "No whiteboard " + wb.get("groupId"));
        }
        return wb;
    }

    /** The whiteboard that the request names, of which the device's user is a member. */
    private JsonObject member(CubeServer.Client c, JsonObject d) throws CubeServer.Refused {
        JsonObject wb = whiteboard(d);
        if (!GroupArea.has(wb, "members", c.cubeId)) {
            throw new CubeServer.Refused(403, c.cubeId + " is not in " + wb.get("groupId"));
        }
        return wb;
    }

    private static List<String> concerned(JsonObject wb) {
        List<String> users = GroupArea.ids(wb, "members");
        users.addAll(GroupArea.ids(wb, "invites"));
        return users;
    }

    private static JsonObject data(JsonObject wb) {
        JsonObject data = new JsonObject();
        data.add("whiteboard", wb.deepCopy());
        return data;
    }

    /** Tells the users and the operator's other devices, and gives the same data as the answer. */
    private JsonObject tell(CubeServer.Client c, Collection<String> users, String action, JsonObject data) {
        this.server.notify(c, users, action, data.deepCopy());
        return data;
    }

    /** An answer for the one who enters the whiteboard: its changes so far and its page. */
    private JsonObject board(JsonObject answer) {
        JsonPrimitive id = answer.getAsJsonObject("whiteboard").getAsJsonPrimitive("groupId");
        answer.add("records", records(r -> id.equals(r.get("groupId"))).get("records"));
        answer.addProperty("page", this.pages.getOrDefault(id.getAsString(), 0));
        return answer;
    }

    private JsonObject records(Predicate<JsonObject> which) {
        JsonArray list = new JsonArray();
        this.records.stream().filter(which).forEach(r -> list.add(r.deepCopy()));
        JsonObject answer = new JsonObject();
        answer.add("records", list);
        return answer;
    }

    private JsonObject whiteboards(Predicate<JsonObject> which, long skip, long limit) {
        JsonArray list = new JsonArray();
        this.groups.groups.values().stream().filter(g -> TYPE.equals(g.get("type").getAsString())).filter(which)
                .skip(skip).limit(limit).forEach(g -> list.add(g.deepCopy()));
        JsonObject answer = new JsonObject();
        answer.add("whiteboards", list);
        return answer;
    }

    private static long time(JsonObject record) {
        return record.get("time").getAsLong();
    }
}
