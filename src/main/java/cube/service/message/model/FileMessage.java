/*
 * Models a file message around an optional local File plus preset metadata (name, size,
 * last-modified time, MD5, cloud key), a server URL, a URL flag, a processed count and a file
 * status. Getters prefer preset values and fall back to the file on disk when a value is unset.
 * Constructors and setFile compute the MD5 from the file once, if none is set. setFileStatus keeps
 * the parent's message status in step with the file status. toContentJSON, toReplySourceJSON and
 * toJSON each build the same "file" object, which toString extends with status, progress and path.
 */
package cube.service.message.model;

import cube.service.message.FileMessageStatus;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.utils.MD5Util;
import cube.utils.log.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件消息。
 */
public class FileMessage extends MessageEntity {

    private static final long serialVersionUID = 6809051717209957707L;

    /**
     * getThumbName inserts this before the extension. As a non-static protected field, a subclass
     * can change it per instance.
     */
    protected String THUMB_SUFFIX = ".thumb";

    private File file = null;

    // 文件信息
    private String fileName = null;
    private long fileSize = 0L;
    private long lastModified = 0L;

    /**
     * 服务器上的资源 URL。
     */
    private String url;

    /**
     * URL 标记。
     */
    private boolean isUrl = false;

    /**
     * 发送处理时的数据。
     */
    private long processed = 0L;

    /**
     * 是否为缩略消息。
     */
    private boolean isThumb = false;

    // MD5
    private String md5 = null;

    // 云文件 Key
    private String key = null;

    // 文件状态
    private FileMessageStatus fileStatus = FileMessageStatus.None;

    public FileMessage() {
        super(MessageType.File, 0);
    }

    public FileMessage(long sn) {
        super(MessageType.File, sn);
    }

    /**
     * Lets subclasses such as ImageMessage pass their own type; the MD5 is computed here when the
     * file exists.
     */
    protected FileMessage(MessageType type, File file, Receiver receiver, Sender sender, long sn) {
        super(type, receiver, sender, sn);
        this.file = file;
        this.initMd5();
    }

    public FileMessage(File simpleFile) {
        super(MessageType.File, 0);
        this.file = simpleFile;
        this.initMd5();
    }

    public FileMessage(File simpleFile, String targetId, String fromId) {
        super(MessageType.File, new Receiver(targetId), new Sender(fromId), 0);
        this.file = simpleFile;
        this.initMd5();
    }

    public FileMessage(File file, Receiver receiver, Sender sender, long sn) {
        super(MessageType.File, receiver, sender, sn);
        this.file = file;
        this.initMd5();
    }

    /**
     * 预置信息。
     *
     * @param name
     * @param size
     * @param lastModified
     * @param md5
     * @param key
     */
    public void presetInfo(String name, long size, long lastModified, String md5, String key) {
        // Overwrites all five values unconditionally, even with null or 0. initMd5 skips work when
        // md5 is already set, so calling this before setFile avoids hashing the file.
        this.fileName = name;
        this.fileSize = size;
        this.lastModified = lastModified;
        this.md5 = md5;
        this.key = key;
    }

    public void setFile(File file) {
        // A null file is ignored, so the current file cannot be cleared through this method.
        if (null != file) {
            this.file = file;

            // Metadata is read from disk only if none of the three values was set before. Once any
            // one is preset, for example a size of 2048, all three keep their current values.
            if (null != this.file && this.file.exists() && null == this.fileName && this.fileSize <= 0 && this.lastModified <= 0) {
                this.fileName = this.file.getName();
                this.fileSize = this.file.length();
                this.lastModified = this.file.lastModified();
            }

            // Computes the MD5 only if none is set yet, so a preset MD5 or the previous file's MD5
            // is kept after the file is replaced.
            this.initMd5();
        }
    }

    public File getFile() {
        return this.file;
    }

    public String getFileName() {
        // A preset name wins. Only when it is null and the file exists is the on-disk name
        // returned, and that name is not stored.
        if (null == this.fileName && null != this.file && this.file.exists()) {
            return this.file.getName();
        }
        else {
            return this.fileName;
        }
    }

    /**
     * 设置文件名。
     *
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        // A size of 0 or less counts as unset. With fileSize 0 and an existing 500-byte file this
        // returns 500; otherwise it returns the stored value, which may be 0.
        if (this.fileSize <= 0L && null != this.file && this.file.exists()) {
            return this.file.length();
        }
        else {
            return this.fileSize;
        }
    }

    public long getFileLastModified() {
        // Same rule as getFileSize: a non-positive stored time falls back to the file's
        // modification time.
        if (this.lastModified <= 0L && null != this.file && this.file.exists()) {
            return this.file.lastModified();
        }
        else {
            return this.lastModified;
        }
    }

    public long getProcessed() {
        return this.processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    /**
     * 获取在服务器上的 URL 地址。
     *
     * @return
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 设置在服务器上的 URL 地址。
     *
     * @param url 服务器上的 URL。
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取 URL 标记。
     *
     * @return
     */
    public boolean isUrl() {
        return this.isUrl;
    }

    /**
     * 设置 URL 标记。
     *
     * @param isUrl
     */
    public void setUrl(boolean isUrl) {
        // Overloads setUrl by parameter type: this boolean form sets the URL flag, and the String
        // form sets the server URL.
        this.isUrl = isUrl;
    }

    /**
     * 获取云文件 Key。
     *
     * @return
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 设置云文件 Key。
     *
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 获取缩略文件名称。
     *
     * @return
     */
    public String getThumbName() {
        // fileName must be non-null here, since the builder is created from it; getFileName's
        // fallback to the file is not used. Example: "photo.jpg" becomes "photo.thumb.jpg", while
        // "README" and ".profile" (dot at index 0) are returned unchanged.
        StringBuilder stringBuilder = new StringBuilder(this.fileName);
        int indexOf = this.fileName.lastIndexOf(".");
        if (indexOf > 0) {
            return stringBuilder.insert(indexOf, THUMB_SUFFIX).toString();
        } else {
            return fileName;
        }
    }

    public FileMessageStatus getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(FileMessageStatus fileStatus) {
        // Maps Downloading to Receiving, Uploading to Sending, and Succeed and Failed to their
        // namesakes. Any other value leaves the message status as it is, though fileStatus is
        // still stored.
        if (fileStatus == FileMessageStatus.Downloading) {
            this.setStatus(MessageStatus.Receiving);
        } else if (fileStatus == FileMessageStatus.Uploading) {
            this.setStatus(MessageStatus.Sending);
        } else if (fileStatus == FileMessageStatus.Succeed) {
            this.setStatus(MessageStatus.Succeed);
        } else if (fileStatus == FileMessageStatus.Failed) {
            this.setStatus(MessageStatus.Failed);
        }

        this.fileStatus = fileStatus;
    }

    /**
     * 获取文件的 MD5 。
     *
     * @return
     */
    public String getMd5() {
        return this.md5;
    }

    private void initMd5() {
        // Hashes the whole file, only when no MD5 is set and the file exists; a missing file
        // leaves md5 null.
        if (null == this.md5 && null != this.file && this.file.exists()) {
            this.md5 = MD5Util.md5(this.file);
        }
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();

        try {
            JSONObject file = new JSONObject();

            // With a local file, name, size and time come from disk and preset values are ignored.
            // A file that does not exist gives its name, length 0 and time 0. filePath is written
            // only in this branch.
            if (null != this.file) {
                file.put("name", this.file.getName());
                file.put("size", this.file.length());
                file.put("modified", this.file.lastModified());
                file.put("filePath", this.file.getAbsolutePath());
            }
            else {
                file.put("name", this.fileName);
                file.put("size", this.fileSize);
                file.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                file.put("md5", this.md5);
            }
            if (null != this.key) {
                file.put("key", this.key);
            }
            // Both branches write the same url key, so a server URL replaces the true flag: isUrl
            // true with url "u" yields "url":"u".
            if (this.isUrl) {
                file.put("url", true);
            }
            if (null != this.url) {
                file.put("url", this.url);
            }
            json.put("file", file);
        } catch (JSONException e) {
            // On JSONException the trace is printed, and the object is returned with whatever was
            // added before the failure.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        // Builds the same file object as toContentJSON, on top of the parent's reply-source JSON.
        JSONObject json = super.toReplySourceJSON();

        try {
            JSONObject file = new JSONObject();

            if (null != this.file) {
                file.put("name", this.file.getName());
                file.put("size", this.file.length());
                file.put("modified", this.file.lastModified());
                file.put("filePath", this.file.getAbsolutePath());
            }
            else {
                file.put("name", this.fileName);
                file.put("size", this.fileSize);
                file.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                file.put("md5", this.md5);
            }
            if (null != this.key) {
                file.put("key", this.key);
            }
            if (this.isUrl) {
                file.put("url", true);
            }
            if (null != this.url) {
                file.put("url", this.url);
            }
            json.put("file", file);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJSON() {
        // Builds the same file object again, on the parent's toJSON; toString takes its file entry
        // from here.
        JSONObject json = super.toJSON();

        try {
            JSONObject file = new JSONObject();

            if (null != this.file) {
                file.put("name", this.file.getName());
                file.put("size", this.file.length());
                file.put("modified", this.file.lastModified());
                file.put("filePath", this.file.getAbsolutePath());
            }
            else {
                file.put("name", this.fileName);
                file.put("size", this.fileSize);
                file.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                file.put("md5", this.md5);
            }
            if (null != this.key) {
                file.put("key", this.key);
            }
            if (this.isUrl) {
                file.put("url", true);
            }
            if (null != this.url) {
                file.put("url", this.url);
            }
            json.put("file", file);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject toStr = new JSONObject(super.toString());

            // Calls toJSON through dynamic dispatch, so file fields a subclass adds, such as
            // ImageMessage's width and height, are included. This file object then replaces
            // whatever file key the parent's string held.
            JSONObject file = this.toJSON().getJSONObject("file");
            // Uses the enum's status value, so fileStatus must not be null; processed is always
            // written below.
            file.put("fileStatus", fileStatus.status);
            if (url != null) {
                file.put("url", url);
            }
            file.put("processed", processed);

            // filePath is set again here only for an existing file, repeating the value toJSON
            // already wrote for any non-null file.
            if (null != this.getFile() && this.getFile().exists()) {
                file.put("filePath", this.getFile().getAbsolutePath());
            }

            toStr.put("file", file);

            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }
}
