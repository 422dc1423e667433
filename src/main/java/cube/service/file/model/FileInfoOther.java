/*
 * Serializable record for a file, holding its creation time, identity, name, progress, size, type,
 * hash, expiry, permission, parent folder, URL, local path and pause and upload flags. toString
 * renders every field as name=value pairs inside FileInfoOther{...}.
 */
package cube.service.file.model;

import java.io.Serializable;

public class FileInfoOther implements Serializable {

    public long createTime;

    public String fileId;

    public String name;

    public long progress;

    public long size;

    public String type;

    public String md5;

    public long expires;

    public long sn;

    public int permission;

    public boolean pause;

    public String parentId;

    public String url;

    public String path;

    public boolean isUpload;

    public boolean secondUpload;




    /**
     * String fields are wrapped in single quotes and numeric and boolean fields are not, so a null
     * string prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "FileInfoOther{" +
                "createTime=" + createTime +
                ", fileId='" + fileId + '\'' +
                ", name='" + name + '\'' +
                ", progress=" + progress +
                ", size=" + size +
                ", type='" + type + '\'' +
                ", md5='" + md5 + '\'' +
                ", expires=" + expires +
                ", sn=" + sn +
                ", permission=" + permission +
                ", pause=" + pause +
                ", parentId='" + parentId + '\'' +
                ", url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", isUpload=" + isUpload +
                ", secondUpload=" + secondUpload +
                '}';
    }
}
