/*
 * Part of the stand-in for the Cube server: sign-in, profiles, devices and device registration.
 * Sign-in itself is a stand-in: any non-empty account and password (or app id and key) signs in,
 * an empty one is refused.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class UserArea {

    private final CubeServer server;

    private final Map<String, JsonObject> profiles = new HashMap<>();

    UserArea(CubeServer s) {
        this.server = s;
        s.on("user.login", (c, d) -> {
            String cubeId;
            if (d.has("account")) {
                cubeId = CubeServer.string(d, "account");
                CubeServer.string(d, "password");
            } else {
                CubeServer.string(d, "appId");
                CubeServer.string(d, "appKey");
                cubeId = CubeServer.string(d, "cubeId");
            }
            signOut(c);
            c.cubeId = cubeId;
            c.device = d.getAsJsonObject("device");
            c.deviceId = c.device.get("deviceId").getAsString();
            deviceChanged(c, "user.deviceOnline");
            return with("user", profile(cubeId));
        });
        s.on("user.logout", (c, d) -> {
            signOut(c);
            return null;
        });
        s.onClose(this::signOut);
        s.on("user.update", (c, d) -> {
            JsonObject p = profile(c.cubeId);
            JsonObject u = d.getAsJsonObject("user");
            for (String k : new String[] {"displayName", "avatar"}) {
                if (u.has(k)) {
                    p.add(k, u.get(k));
                }
            }
            s.notify(c, Collections.emptyList(), "user.updated", with("user", p));
            return with("user", p);
        });
        s.on("user.devices", (c, d) -> with("devices", devices(c.cubeId)));
        s.on("device.register", (c, d) -> {
            JsonObject user = profile(CubeServer.string(d, "identity")).deepCopy();
            user.addProperty("create", System.currentTimeMillis());
            user.addProperty("cubeToken", UUID.randomUUID().toString());
            JsonObject answer = with("user", user);
            answer.add("device", d.get("device"));
            return answer;
        });
    }

    static JsonObject with(String name, com.google.gson.JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value.deepCopy());
        return o;
    }

    /** A user's profile, made on first sight with the cube id as display name. */
    JsonObject profile(String cubeId) {
        return this.profiles.computeIfAbsent(cubeId, id -> {
            JsonObject p = new JsonObject();
            p.addProperty("cubeId", id);
            p.addProperty("displayName", id);
            return p;
        });
    }

    /** The signed-in devices of a user, as DeviceInfo objects. */
    JsonArray devices(String cubeId) {
        JsonArray list = new JsonArray();
        for (CubeServer.Client d : this.server.devicesOf(cubeId)) {
            list.add(d.device);
        }
        return list;
    }

    private void signOut(CubeServer.Client c) {
        if (c.cubeId != null) {
            deviceChanged(c, "user.deviceOffline");
            c.cubeId = null;
        }
    }

    /** Tells the user's other devices that this one came or went. */
    private void deviceChanged(CubeServer.Client c, String action) {
        JsonArray online = devices(c.cubeId);
        if (action.equals("user.deviceOffline")) {
            online.remove(c.device);
        }
        JsonObject data = new JsonObject();
        data.add("device", c.device);
        data.add("devices", online);
        for (CubeServer.Client other : this.server.devicesOf(c.cubeId)) {
            if (other != c) {
                this.server.notice(other, action, data);
            }
        }
    }
}
