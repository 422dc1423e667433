/*
 * Part of the stand-in for the Cube server: each user's Setting (topMap, muteMap, notify, disturb,
 * deviceToken, updateTime). Each change is answered with the changed part and the new updateTime,
 * and the user's other devices hear it as a notice of the same shape.
 */
package cube.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class SettingArea {

    private final CubeServer server;

    private final Map<String, JsonObject> settings = new HashMap<>();

    SettingArea(CubeServer s) {
        this.server = s;
        config("setting.updateNotify", "setting.notifyUpdated", "notify");
        config("setting.updateDisturb", "setting.disturbUpdated", "disturb");
        s.on("setting.updateDeviceToken", (c, d) -> changed(c, "setting.deviceTokenUpdated", "deviceToken",
                UserArea.with("deviceToken", new JsonPrimitive(CubeServer.string(d, "deviceToken")))));
        session("setting.addTop", "setting.topAdded", "top", true);
        session("setting.removeTop", "setting.topRemoved", "top", false);
        session("setting.addMute", "setting.muteAdded", "mute", true);
        session("setting.removeMute", "setting.muteRemoved", "mute", false);
        s.on("setting.sync", (c, d) -> {
            JsonObject setting = settingOf(c.cubeId);
            JsonObject answer = UserArea.with("setting", setting);
            answer.add("updateTime", setting.get("updateTime"));
            return answer;
        });
    }

    /** A user's Setting, empty at first as a device's copy is. */
    private JsonObject settingOf(String cubeId) {
        return this.settings.computeIfAbsent(cubeId, id -> UserArea.with("updateTime", new JsonPrimitive(0L)));
    }

    /**
     * Stores the answer's part of that name in the user's Setting, stamps the answer with the new
     * updateTime and tells the user's other devices.
     */
    private JsonObject changed(CubeServer.Client c, String notice, String name, JsonObject answer) {
        JsonObject setting = settingOf(c.cubeId);
        long now = System.currentTimeMillis();
        setting.add(name, answer.get(name).deepCopy());
        setting.addProperty("updateTime", now);
        answer.addProperty("updateTime", now);
        this.server.notify(c, Collections.emptyList(), notice, answer.deepCopy());
        return answer;
    }

    /** A config (NotifyConfig, DisturbConfig) replaced whole, stamped with its own updateTime. */
    private void config(String action, String notice, String name) {
        this.server.on(action, (c, d) -> {
            JsonObject config = d.getAsJsonObject(name);
            config.addProperty("updateTime", System.currentTimeMillis());
            return changed(c, notice, name, UserArea.with(name, config));
        });
    }

    /** Adds a session to, or removes it from, topMap or muteMap; answers with the whole map. */
    private void session(String action, String notice, String name, boolean add) {
        this.server.on(action, (c, d) -> {
            String sessionId = CubeServer.string(d, name);
            JsonObject setting = settingOf(c.cubeId);
            JsonObject map = setting.has(name + "Map") ? setting.getAsJsonObject(name + "Map") : new JsonObject();
            if (add) {
                map.addProperty(sessionId, System.currentTimeMillis());
            } else {
                map.remove(sessionId);
            }
            JsonObject answer = UserArea.with(name + "Map", map);
            answer.addProperty(name, sessionId);
            return changed(c, notice, name + "Map", answer);
        });
    }
}
