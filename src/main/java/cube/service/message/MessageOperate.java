package cube.service.message;

/**
 * acceptMessage 对收到的文件消息执行的操作。
 */
public enum MessageOperate {
    /** 下载文件。 */
    Download
}
