/*
 * Transfer states of a file message, with integer codes 0 to 5.
 */
package cube.service.message;

public enum FileMessageStatus {
    None(0),
    Uploading(1),
    Downloading(2),
    Failed(3),
    Succeed(4),
    Pause(5);

    public int status;

    FileMessageStatus(int status) {
        this.status = status;
    }

    /**
     * Linear search over every value; an unknown code such as 9 yields None, the same result as
     * code 0.
     */
    public static FileMessageStatus parse(int status) {
        for(FileMessageStatus fms: FileMessageStatus.values()) {
            if (fms.status == status) {
                return fms;
            }
        }
        return None;
    }

    public int getStatusCode() {
        return status;
    }
}
