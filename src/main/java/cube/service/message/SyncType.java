/*
 * Which side of a conversation to sync, coded 0 to 2.
 */
package cube.service.message;

public enum SyncType {

    ALL(0),
    SENDER(1),
    RECEIVER(2);

    public int type;

    SyncType(int type) {
        this.type = type;
    }

    /**
     * Unmatched codes fall back to ALL, so an unknown code such as 5 parses the same as 0.
     */
    public static SyncType parse(int type) {
        for(SyncType ct: SyncType.values()) {
            if (ct.type == type) {
                return ct;
            }
        }
        return ALL;
    }
}
