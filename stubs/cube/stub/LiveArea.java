/*
 * Part of the stand-in for the Cube server: live channels. Each channel gets push and pull URLs on
 * the stand-in's own address; the RTMP publisher and player are devices, so the stand-in keeps only
 * whether a channel is live.
 */
package cube.stub;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class LiveArea {

    /** The channels, by id, as LiveChannel objects (id, name, endDate, pushUrl, pullUrl, live). */
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();

    private int lastId = 0;

    LiveArea(CubeServer s) {
        s.on("live.create", (c, d) -> {
            String id = "live" + (++this.lastId);
            String url = "rtmp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getPort() + "/live/" + id;
            JsonObject channel = new JsonObject();
            channel.addProperty("id", id);
            channel.addProperty("name", CubeServer.string(d, "name"));
            channel.add("endDate", d.get("endDate"));
            channel.addProperty("pushUrl", url);
            channel.addProperty("pullUrl", url);
            channel.addProperty("live", false);
            this.channels.put(id, channel);
            return UserArea.with("channel", channel);
        });
        s.on("live.get", (c, d) -> UserArea.with("channel", channel(d)));
        s.on("live.delete", (c, d) -> {
            this.channels.remove(channel(d).get("id").getAsString());
            return null;
        });
        s.on("live.publish", (c, d) -> {
            String url = CubeServer.string(d, "pushUrl");
            for (JsonObject channel : this.channels.values()) {
                if (channel.get("pushUrl").getAsString().equals(url)) {
                    channel.addProperty("live", d.get("live").getAsBoolean());
                    return UserArea.with("channel", channel);
                }
            }
            throw new CubeServer.Refused(404, "No channel for " + url);
        });
    }

    /** The channel of the data's id; refused with 404 when there is none. */
    private JsonObject channel(JsonObject d) throws CubeServer.Refused {
        JsonObject channel = this.channels.get(CubeServer.string(d, "id"));
        if (channel == null) {
            throw new CubeServer.Refused(404, "No live channel " + d.get("id"));
        }
        return channel;
    }
}
