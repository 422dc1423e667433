package cube.service.file.model;

import java.io.Serializable;

/**
 * Serializable with no explicit serialVersionUID, so adding or removing a field changes the
 * computed UID and older serialized copies no longer read back.
 */
public class  FileInfo implements Serializable {

    /**
     * Create time.
     */
    public long createTime;

    /**
     * File id. Can be used by download interface.
     */
    public String fileId;

    /**
     * File name.
     */
    public String name;

    /**
     * Transmission progress 0 -100.
     */
    public long progress;

    /**
     * File size.
     */
    public long size;

    /**
     * File type.
     */
    public String type;

    /**
     * MD5 hash.
     */
    public String md5;

    /**
     * File expiration time.
     */
    public long expires;

    /**
     * The serial number of the file type .Read-only、and it defined by server type.
     */
    public long sn;

    /**
     * The operation permission of file for current user.
     */
    public int permission;

    /**
     * Pause.
     */
    public boolean pause;

    /**
     * Folder id. The root directory is empty.
     */
    public String parentId;

    /**
     * File download url.
     */
    public String url;

    /**
     * Local access path.
     */
    public String path;

    public boolean isUpload;

    public boolean secondUpload;


    /**
     * Fields keep their defaults: null strings, zero numbers and false flags.
     */
    public FileInfo() {
    }

}
