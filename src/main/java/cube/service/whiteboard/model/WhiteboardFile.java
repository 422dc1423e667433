/*
 * Wraps a whiteboard attachment built either from a local File or from a JSON description of a
 * cloud file. The JSON constructor fills the name, alias, account, size and URL list, and it keeps
 * the original text, so toJSON returns that text unchanged. An instance built from a File instead
 * assembles a new JSON object from its fields and the file's length.
 */
package cube.service.whiteboard.model;

import cube.service.file.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白板附件的封装，分别提供本地File文件和云文件实体方式
 */
public class WhiteboardFile {

    // CubeId
    private String cubeId;
    // 本地File对象
    private File originFile;
    // 云文件名
    private String fileName;
    // 云文件别名
    private String aliasFileName;
    // 文件大小
    private long fileSize;
    // 文件类型
    private FileType type;
    // 云文件访问地址
    private String accessUrl;
    // 云文件URL列表
    private ArrayList<String> urlList;

    /**
     * Original JSON text; when it is set, toJSON returns it verbatim instead of rebuilding.
     */
    private String json;

    public WhiteboardFile(File originFile) {
        this.originFile = originFile;
    }

    public WhiteboardFile(JSONObject json) {
        // A null argument leaves every field unset, with size 0 and no URL list.
        if (null == json) {
            return;
        }
        this.json = json.toString();
        this.urlList = new ArrayList<>();
        // Missing keys fall back to null or 0. A JSONException stops parsing, and whatever was
        // read before it is kept.
        try {
            this.fileName = json.has("origin") ? json.getString("origin") : null;
            this.aliasFileName = json.has("alias") ? json.getString("alias") : null;
            this.cubeId = json.has("account") ? json.getString("account") : null;
            this.fileSize = json.has("size") ? json.getLong("size") : 0L;
            JSONArray urls = json.has("urls") ? json.getJSONArray("urls") : new JSONArray();
            for (int i=0;i<urls.length();i++) {
                this.urlList.add(urls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCubeId() {
        return cubeId;
    }

    public File getOriginFile() {
        return originFile;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getAliasFileName() {
        return aliasFileName;
    }

    public FileType getType() {
        return type;
    }

    public List<String> getURLList() {
        return urlList;
    }

    /**
     * True only when the name, the alias and at least one URL exist. For example, origin "a.pdf",
     * alias "x" and urls ["u"] give true, while an empty urls array gives false. Instances built
     * from a File never set these fields, so they return false.
     */
    public boolean isSharedFile() {
        return aliasFileName!=null && urlList!=null && urlList.size()>0 && fileName!=null;
    }

    public String toJSON() {
        if (null != json) {
            return json;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("account", this.cubeId);
            ret.put("origin", this.fileName);
            ret.put("alias", this.aliasFileName);
            // Written under the key "url", which the JSON constructor does not read.
            ret.put("url", this.accessUrl);
            // The size comes from the local file's current length, not from the fileSize field.
            ret.put("size", this.originFile.length());
            JSONArray list = new JSONArray();
            // 本地文件方式构造时没有URL列表
            if (this.urlList != null) {
                for (String url : this.urlList) {
                    list.put(url);
                }
            }
            ret.put("urls", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
