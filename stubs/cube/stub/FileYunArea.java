/*
 * Part of the stand-in for the Cube server: each user's cloud files, a tree of FileInfo objects
 * (fileId, name, type, sn, parentId, size, md5, createTime). Folders have type FOLDER; what lies in
 * the root has an empty parent id. A file's content is kept by FileArea under the file's id.
 * Changes are told to the user's other devices.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FileYunArea {

    private final CubeServer server;

    /** Each user's files and folders by id, in the order they were made. */
    private final Map<String, Map<String, JsonObject>> trees = new HashMap<>();

    private int lastId = 0;

    FileYunArea(CubeServer s) {
        this.server = s;
        s.on("fileyun.mkdir", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            String parentId = folder(tree, d);
            String name = CubeServer.string(d, "name");
            free(tree, parentId, name);
            return tell(c, "fileyun.mkdir", UserArea.with("file", add(tree, parentId, name, "FOLDER", 1)));
        });
        s.on("fileyun.add", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            String parentId = folder(tree, d);
            String name = CubeServer.string(d, "name");
            free(tree, parentId, name);
            byte[] content = s.files.content(CubeServer.string(d, "key"));
            JsonObject f = add(tree, parentId, name, "FILE", 99);
            f.addProperty("size", content.length);
            f.addProperty("md5", md5(content));
            s.files.put(f.get("fileId").getAsString(), content);
            return tell(c, "fileyun.add", UserArea.with("file", f));
        });
        s.on("fileyun.delete", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            JsonArray deleted = nodes(tree, d);
            for (int i = 0; i < deleted.size(); i++) {
                remove(tree, deleted.get(i).getAsJsonObject().get("fileId").getAsString());
            }
            return tell(c, "fileyun.delete", UserArea.with("files", deleted));
        });
        s.on("fileyun.rename", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            JsonObject f = node(tree, CubeServer.string(d, "fileId"));
            String name = CubeServer.string(d, "name");
            if (!name.equals(f.get("name").getAsString())) {
                free(tree, f.get("parentId").getAsString(), name);
            }
            f.addProperty("name", name);
            return tell(c, "fileyun.rename", UserArea.with("file", f));
        });
        s.on("fileyun.move", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            String parentId = folder(tree, d);
            JsonArray moved = placeable(tree, nodes(tree, d), parentId);
            for (int i = 0; i < moved.size(); i++) {
                String id = moved.get(i).getAsJsonObject().get("fileId").getAsString();
                tree.get(id).addProperty("parentId", parentId);
                moved.set(i, tree.get(id).deepCopy());
            }
            return tell(c, "fileyun.move", UserArea.with("files", moved));
        });
        s.on("fileyun.copy", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            String parentId = folder(tree, d);
            JsonArray copies = new JsonArray();
            for (JsonElement f : placeable(tree, nodes(tree, d), parentId)) {
                copies.add(copy(tree, f.getAsJsonObject(), parentId));
            }
            return tell(c, "fileyun.copy", UserArea.with("files", copies));
        });
        s.on("fileyun.list", (c, d) -> {
            Map<String, JsonObject> tree = tree(c);
            return UserArea.with("files", CubeServer.array(children(tree, folder(tree, d, "fileId"))));
        });
        s.on("fileyun.queryByName", (c, d) -> {
            String name = CubeServer.string(d, "name");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject f : tree(c).values()) {
                if (f.get("name").getAsString().contains(name)) {
                    found.add(f);
                }
            }
            return UserArea.with("files", CubeServer.array(found));
        });
        s.on("fileyun.queryById", (c, d) -> {
            List<JsonObject> found = new ArrayList<>();
            for (String id : CubeServer.strings(d, "fileIds")) {
                if (tree(c).containsKey(id)) {
                    found.add(tree(c).get(id));
                }
            }
            return UserArea.with("files", CubeServer.array(found));
        });
    }

    private Map<String, JsonObject> tree(CubeServer.Client c) {
        return this.trees.computeIfAbsent(c.cubeId, id -> new LinkedHashMap<>());
    }

    /** Tells the operator's other devices of a change and gives the answer. */
    private JsonObject tell(CubeServer.Client c, String action, JsonObject answer) {
        this.server.notify(c, Collections.emptyList(), action, answer.deepCopy());
        return answer;
    }

    private static JsonObject node(Map<String, JsonObject> tree, String id) throws CubeServer.Refused {
        JsonObject f = tree.get(id);
        if (f == null) {
            throw new CubeServer.Refused(404, "No file " + id);
        }
        return f;
    }

    /** Copies of the files named by "fileIds"; refused when one is unknown. */
    private static JsonArray nodes(Map<String, JsonObject> tree, JsonObject d) throws CubeServer.Refused {
        JsonArray found = new JsonArray();
        for (String id : CubeServer.strings(d, "fileIds")) {
            found.add(node(tree, id).deepCopy());
        }
        return found;
    }

    private static String folder(Map<String, JsonObject> tree, JsonObject d) throws CubeServer.Refused {
        return folder(tree, d, "parentId");
    }

    /** The folder id under that name: empty for the root, else a folder of the tree. */
    private static String folder(Map<String, JsonObject> tree, JsonObject d, String name) throws CubeServer.Refused {
        String id = d.has(name) ? d.get(name).getAsString() : "";
        if (!id.isEmpty() && !"FOLDER".equals(node(tree, id).get("type").getAsString())) {
            throw new CubeServer.Refused(404, "No folder " + id);
        }
        return id;
    }

    /** Refused when the name is taken in the folder. */
    private static void free(Map<String, JsonObject> tree, String parentId, String name) throws CubeServer.Refused {
        for (JsonObject f : children(tree, parentId)) {
            if (f.get("name").getAsString().equals(name)) {
                throw new CubeServer.Refused(409, "The name " + name + " is taken");
            }
        }
    }

    /** The files, when each may go into the folder: its name is free there, and it isn't above it. */
    private static JsonArray placeable(Map<String, JsonObject> tree, JsonArray files, String parentId)
            throws CubeServer.Refused {
        for (JsonElement e : files) {
            free(tree, parentId, e.getAsJsonObject().get("name").getAsString());
            String id = e.getAsJsonObject().get("fileId").getAsString();
            for (String up = parentId; !up.isEmpty(); up = tree.get(up).get("parentId").getAsString()) {
                if (up.equals(id)) {
                    throw new CubeServer.Refused(400, "Can't put folder " + id + " into itself");
                }
            }
        }
        return files;
    }

    private static List<JsonObject> children(Map<String, JsonObject> tree, String parentId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : tree.values()) {
            if (f.get("parentId").getAsString().equals(parentId)) {
                list.add(f);
            }
        }
        return list;
    }

    private JsonObject add(Map<String, JsonObject> tree, String parentId, String name, String type, int sn) {
        JsonObject f = new JsonObject();
        f.addProperty("fileId", "f" + (++this.lastId));
        f.addProperty("name", name);
        f.addProperty("type", type);
        f.addProperty("sn", sn);
        f.addProperty("parentId", parentId);
        f.addProperty("size", 0);
        f.addProperty("createTime", System.currentTimeMillis());
        tree.put(f.get("fileId").getAsString(), f);
        return f;
    }

    /** Copies a file, sharing its content, or a folder with what it holds. */
    private JsonObject copy(Map<String, JsonObject> tree, JsonObject f, String parentId) throws CubeServer.Refused {
        String id = f.get("fileId").getAsString();
        JsonObject copy = f.deepCopy();
        copy.addProperty("fileId", "f" + (++this.lastId));
        copy.addProperty("parentId", parentId);
        copy.addProperty("createTime", System.currentTimeMillis());
        String copyId = copy.get("fileId").getAsString();
        if ("FOLDER".equals(f.get("type").getAsString())) {
            List<JsonObject> inside = children(tree, id);
            tree.put(copyId, copy);
            for (JsonObject child : inside) {
                copy(tree, child, copyId);
            }
        } else {
            this.server.files.put(copyId, this.server.files.content(id));
            tree.put(copyId, copy);
        }
        return copy;
    }

    /** Removes a file, or a folder with what it holds. */
    private static void remove(Map<String, JsonObject> tree, String id) {
        for (JsonObject child : children(tree, id)) {
            remove(tree, child.get("fileId").getAsString());
        }
        tree.remove(id);
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
