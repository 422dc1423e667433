/*
 * Enumerates file business categories, each carrying a numeric code. parse turns a code back into
 * a constant by scanning values() in declaration order, and falls back to Other for any code that
 * no constant holds.
 */
package cube.service.file;

/**
 * 文件业务类型
 */
public enum FileType {
    /**
     * 文件夹
     */
    FOLDER(1),
    /**
     * pdf文件
     */
    PDF(2),
    /**
     * word文档/wps
     */
    WORD(3),
    /**
     * excel/ets
     */
    EXCEL(4),
    /**
     * ppt/dps
     */
    PPT(5),
    /**
     * 图片/heic
     */
    IMAGE(11),
    /**
     * 办公文件
     */
    OFFICE(12),
    /**
     * 视频
     */
    VIDEO(13),
    /**
     * 音频
     */
    AUDIO(14),
    /**
     * 安装包apk/ipa
     */
    APP(15),
    /**
     * zip/rar/7z压缩包
     */
    ZIP(16),
    /**
     * 白板文件 .wb
     */
    WHITEBOARD(20),
    /**
     * 其他文件
     */
    FILE(99),
    /**
     * 其他
     */
    Other(100);


    private int type;

    FileType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Enum constants are single shared instances, so changing the code here changes it for every
     * user of the constant, and parse then matches the new value.
     */
    public void setType(int type) {
        this.type = type;
    }


    /**
     * For example, parse(13) returns VIDEO, while parse(6) matches no constant and returns Other;
     * if two constants held the same code, the first declared would win.
     */
    public static FileType parse(int type) {
        for (FileType fileType : FileType.values()) {
            if (fileType.type == type) return fileType;
        }
        return Other;
    }
}
