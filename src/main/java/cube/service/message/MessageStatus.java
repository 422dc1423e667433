/*
 * Delivery states of a message, with integer codes 0 to 4.
 */
package cube.service.message;

public enum MessageStatus {

    None(0),
    Sending(1),
    Receiving(2),
    Failed(3),
    Succeed(4);

    public int status;

    MessageStatus(int status) {
        this.status = status;
    }

    /**
     * An unmatched code such as 7 maps to None rather than throwing.
     */
    public static MessageStatus parse(int status) {
        for(MessageStatus ms: MessageStatus.values()) {
            if (ms.status == status) {
                return ms;
            }
        }
        return None;
    }
}
