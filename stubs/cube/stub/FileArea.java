/*
 * Part of the stand-in for the Cube server: the content of files (message attachments, cloud
 * files, whiteboard files), received and handed out in base64 chunks under a key.
 */
package cube.stub;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class FileArea {

    /** Content being uploaded, by key. */
    private final Map<String, ByteArrayOutputStream> partial = new HashMap<>();

    /** Complete content, by key. */
    private final Map<String, byte[]> complete = new HashMap<>();

    FileArea(CubeServer s) {
        s.on("file.upload", (c, d) -> {
            String key = CubeServer.string(d, "key");
            long offset = d.get("offset").getAsLong();
            long total = d.get("total").getAsLong();
            if (offset == 0) {
                this.partial.remove(key);
            }
            ByteArrayOutputStream buf = this.partial.computeIfAbsent(key, k -> new ByteArrayOutputStream());
            if (offset != buf.size()) {
                throw new CubeServer.Refused(409, "Expected offset " + buf.size() + ", not " + offset);
            }
            byte[] chunk = Base64.getDecoder().decode(d.get("data").getAsString());
            buf.write(chunk, 0, chunk.length);
            if (buf.size() >= total) {
                this.complete.put(key, buf.toByteArray());
                this.partial.remove(key);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("received", buf.size());
            return answer;
        });
        s.on("file.download", (c, d) -> {
            byte[] content = content(CubeServer.string(d, "key"));
            int offset = d.get("offset").getAsInt();
            int end = Math.min(content.length, offset + d.get("length").getAsInt());
            JsonObject answer = new JsonObject();
            answer.addProperty("total", content.length);
            answer.addProperty("data", Base64.getEncoder().encodeToString(
                    Arrays.copyOfRange(content, Math.min(offset, end), end)));
            return answer;
        });
        s.on("file.cancel", (c, d) -> {
            this.partial.remove(CubeServer.string(d, "key"));
            return null;
        });
    }

    /** The complete content under a key; refused while it is missing or still uploading. */
    byte[] content(String key) throws CubeServer.Refused {
        byte[] content = this.complete.get(key);
        if (content == null) {
            throw new CubeServer.Refused(404, "No file " + key);
        }
        return content;
    }

    /** Keeps content under a key, as a copy of another file does. */
    void put(String key, byte[] content) {
        this.complete.put(key, content);
    }
}
