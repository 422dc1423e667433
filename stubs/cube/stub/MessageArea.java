/*
 * Part of the stand-in for the Cube server: messages. Each message is kept as the JSON that its
 * sender sent, stamped with the server's time, and delivered to every device of its parties (the
 * receiver, or each member of a group receiver, and the sender); recall, delete, history and sync
 * are answered from what is kept. Sync hands a device the messages it has not had yet.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MessageArea {

    /** A kept message, with its sender, its receiver or group, and who has it. */
    private static final class Kept {
        final JsonObject message;
        final String sender;
        /** The receiver's cube id, or the group's id. */
        final String to;
        final boolean group;
        final Set<String> parties = new LinkedHashSet<>();
        final Set<String> deletedBy = new HashSet<>();
        /** The devices ("cubeId/deviceId") that have had the message. */
        final Set<String> devices = new HashSet<>();

        Kept(JsonObject message, String sender, String to, boolean group) {
            this.message = message;
            this.sender = sender;
            this.to = to;
            this.group = group;
        }

        long sn() {
            return this.message.get("sn").getAsLong();
        }
    }

    /** Every message by sn, in the order they came. */
    private final Map<Long, Kept> messages = new LinkedHashMap<>();

    MessageArea(CubeServer s) {
        s.on("message.send", (c, d) -> {
            JsonObject m = d.getAsJsonObject("message");
            boolean group = m.has("group");
            String to = group ? m.get("group").getAsString() : CubeServer.string(m.getAsJsonObject("to"), "name");
            Kept k = new Kept(m, c.cubeId, to, group);
            if (group) {
                k.parties.addAll(GroupArea.ids(s.groups.get(to), "members"));
            } else {
                k.parties.add(to);
            }
            k.parties.add(c.cubeId);
            long now = System.currentTimeMillis();
            m.getAsJsonObject("time").addProperty("timestamp", now);
            if (m.has("file")) {
                m.getAsJsonObject("file").remove("filePath");
            }
            this.messages.put(k.sn(), k);
            for (String u : k.parties) {
                for (CubeServer.Client device : s.devicesOf(u)) {
                    k.devices.add(device(device));
                }
            }
            s.notify(c, k.parties, "message.new", UserArea.with("message", m));
            JsonObject answer = new JsonObject();
            answer.addProperty("timestamp", now);
            return answer;
        });
        s.on("message.recall", (c, d) -> {
            Kept k = find(d);
            if (!k.sender.equals(c.cubeId)) {
                throw new CubeServer.Refused(403, "Only its sender recalls a message");
            }
            k.message.addProperty("recalled", true);
            k.message.addProperty("recall", System.currentTimeMillis());
            s.notify(c, k.parties, "message.recalled", UserArea.with("message", k.message));
            return UserArea.with("message", k.message);
        });
        s.on("message.delete", (c, d) -> {
            find(d).deletedBy.add(c.cubeId);
            return null;
        });
        s.on("message.history", (c, d) -> {
            String session = CubeServer.string(d, "session");
            boolean group = d.get("type").getAsInt() == 1; // a SessionType code
            long begin = d.get("begin").getAsLong();
            long end = d.get("end").getAsLong();
            JsonArray found = new JsonArray();
            int total = 0;
            for (Kept k : visibleTo(c.cubeId)) {
                boolean inSession = k.group == group && (group ? k.to.equals(session)
                        : k.sender.equals(c.cubeId) && k.to.equals(session)
                        || k.sender.equals(session) && k.to.equals(c.cubeId));
                if (inSession && k.sn() >= begin && k.sn() <= end && total++ < d.get("count").getAsInt()) {
                    found.add(k.message);
                }
            }
            JsonObject page = new JsonObject();
            page.addProperty("count", found.size());
            page.addProperty("total", total);
            JsonObject answer = UserArea.with("messages", found);
            answer.add("page", page);
            return answer;
        });
        s.on("message.sync", (c, d) -> {
            JsonArray missed = new JsonArray();
            for (Kept k : visibleTo(c.cubeId)) {
                if (k.devices.add(device(c))) {
                    missed.add(k.message);
                }
            }
            return UserArea.with("messages", missed);
        });
    }

    /** A signed-in device as the kept messages name it. */
    private static String device(CubeServer.Client c) {
        return c.cubeId + "/" + c.deviceId;
    }

    private Kept find(JsonObject d) throws CubeServer.Refused {
        Kept k = this.messages.get(d.get("sn").getAsLong());
        if (k == null) {
            throw new CubeServer.Refused(404, "No message " + d.get("sn"));
        }
        return k;
    }

    /** The messages a user is a party of and has not deleted, in the order they came. */
    private List<Kept> visibleTo(String cubeId) {
        List<Kept> list = new ArrayList<>();
        for (Kept k : this.messages.values()) {
            if (k.parties.contains(cubeId) && !k.deletedBy.contains(cubeId)) {
                list.add(k);
            }
        }
        return list;
    }
}
