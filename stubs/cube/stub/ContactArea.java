/*
 * Part of the stand-in for the Cube server: each user's top contacts, newest top first. The user's
 * other devices hear each change.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class ContactArea {

    /** Each user's top contacts: name to the time it was set top, oldest first. */
    private final Map<String, LinkedHashMap<String, Long>> tops = new HashMap<>();

    ContactArea(CubeServer s) {
        s.on("contact.setTop", (c, d) -> {
            String name = CubeServer.string(d, "name");
            boolean top = d.get("top").getAsInt() == 1;
            Map<String, Long> mine = topsOf(c.cubeId);
            mine.remove(name);
            if (top) {
                mine.put(name, System.currentTimeMillis());
            }
            JsonObject answer = UserArea.with("contact", contact(name, top ? mine.get(name) : null));
            s.notify(c, Collections.emptyList(), "contact.top", answer.deepCopy());
            return answer;
        });
        s.on("contact.tops", (c, d) -> {
            JsonArray contacts = new JsonArray();
            for (Map.Entry<String, Long> e : topsOf(c.cubeId).entrySet()) {
                contacts.add(contact(e.getKey(), e.getValue()));
            }
            JsonArray newestFirst = new JsonArray();
            for (int i = contacts.size() - 1; i >= 0; i--) {
                newestFirst.add(contacts.get(i));
            }
            return UserArea.with("contacts", newestFirst);
        });
    }

    private Map<String, Long> topsOf(String cubeId) {
        return this.tops.computeIfAbsent(cubeId, id -> new LinkedHashMap<>());
    }

    /** A contact as CubeContact reads it; a null time means it is not top. */
    private static JsonObject contact(String name, Long topTimestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("top", topTimestamp != null ? 1 : 0);
        o.addProperty("topTimestamp", topTimestamp != null ? topTimestamp : 0);
        return o;
    }
}
