/*
 * Lists the call control actions, each paired with the fixed string it is known by, and maps such
 * strings back to constants.
 */
package cube.service.call;

public enum CallAction {

    /**
     * 结束通话。
     */
    BYE("bye"),


    /**
     * 对于 BYE 消息的确认。
     */
    BYE_ACK("bye-ack"),


    /**
     * 取消通话。
     */
    CANCEL("cancel"),


    /**
     * 对于 CANCEL 消息的确认。
     */
    CANCEL_ACK("cancel-ack"),


    /**
     * 其他实体已应答。
     */
    ANSWER_BY_OTHER("answer-by-other"),


    /**
     * 其他实体取消呼叫。
     */
    CANCEL_BY_OTHER("cancel-by-other"),


    /**
     * Unknown action.
     */
    UNKNOWN("unknown"),

    ;


    private String action;

    private CallAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }


    /**
     * Compares exact, case-sensitive text with each constant's string. A null, unknown or
     * differently cased type gives UNKNOWN, for example "Bye" gives UNKNOWN while "bye" gives BYE.
     */
    public static CallAction parse(String type) {
        for (CallAction action : CallAction.values()) {
            if (action.getAction().equals(type))
                return action;
        }

        return UNKNOWN;
    }
}
