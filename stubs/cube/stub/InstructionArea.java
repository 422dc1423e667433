/*
 * Part of the stand-in for the Cube server: instructions, delivered to the signed-in devices of the
 * target users, of every member of the target groups, or of the target device ids, never back to
 * the sending device; a target not signed in stands among the failed devices, named by its cube id
 * or device id. Feedback, found by the instruction's sn, goes into its result and to its source.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class InstructionArea {

    /** Each sent instruction's result (InstructionRequestedResult), by the instruction's sn. */
    private final Map<String, JsonObject> results = new HashMap<>();

    /** Who sent each instruction, by its sn. */
    private final Map<String, String> sources = new HashMap<>();

    /** The last instruction that each user received. */
    private final Map<String, JsonObject> last = new HashMap<>();

    InstructionArea(CubeServer s) {
        s.on("instruction.send", (c, d) -> {
            String kind = CubeServer.string(d, "kind");
            List<String> targets = CubeServer.strings(d, "targets");
            if (targets.isEmpty()) {
                throw new CubeServer.Refused(400, "No targets");
            }
            Set<CubeServer.Client> to = new LinkedHashSet<>();
            JsonArray failed = new JsonArray();
            for (String target : targets) {
                if (kind.equals("devices")) {
                    int before = to.size();
                    for (CubeServer.Client device : s.allDevices()) {
                        if (target.equals(device.deviceId)) {
                            to.add(device);
                        }
                    }
                    if (to.size() == before) {
                        failed.add(UserArea.with("deviceId", new JsonPrimitive(target)));
                    }
                    continue;
                }
                for (String user : kind.equals("groups") ? GroupArea.ids(s.groups.get(target), "members")
                        : List.of(target)) {
                    if (!s.isOnline(user)) {
                        failed.add(UserArea.with("name", new JsonPrimitive(user)));
                    }
                    to.addAll(s.devicesOf(user));
                }
            }
            to.remove(c);
            JsonObject instruction = d.getAsJsonObject("instruction");
            JsonObject notice = UserArea.with("instruction", instruction);
            notice.add("source", s.operatorOf(c));
            JsonArray succeed = new JsonArray();
            for (CubeServer.Client device : to) {
                s.notice(device, "instruction.requested", notice);
                succeed.add(device.device);
                this.last.put(device.cubeId, instruction);
            }
            JsonObject result = UserArea.with("instruction", instruction);
            result.add("targets", CubeServer.array(targets));
            result.add("succeedDevices", succeed);
            result.add("failedDevices", failed);
            result.add("feedbacks", new JsonArray());
            String sn = instruction.get("sn").getAsString();
            this.results.put(sn, result);
            this.sources.put(sn, c.cubeId);
            return UserArea.with("result", result);
        });
        s.on("instruction.feedback", (c, d) -> {
            JsonObject feedback = d.getAsJsonObject("feedback");
            String sn = feedback.get("sn").getAsString();
            JsonObject result = this.results.get(sn);
            if (result == null) {
                throw new CubeServer.Refused(404, "No instruction " + sn);
            }
            result.getAsJsonArray("feedbacks").add(UserArea.with(c.cubeId, feedback));
            JsonObject notice = UserArea.with("result", result);
            notice.add("source", s.operatorOf(c));
            for (CubeServer.Client device : s.devicesOf(this.sources.get(sn))) {
                if (device != c) {
                    s.notice(device, "instruction.responded", notice);
                }
            }
            return null;
        });
        s.on("instruction.last", (c, d) -> {
            JsonObject instruction = this.last.get(c.cubeId);
            return instruction == null ? null : UserArea.with("instruction", instruction);
        });
    }
}
