/*
 * Maps the two sync modes to their string forms.
 */
package cube.service.message.model;

/**
 * 同步方式。
 */
public enum SyncType {


    SIMPLE("simple"),


    FULL("full");

    public String type;

    SyncType(String type) {
        this.type = type;
    }

    /**
     * Matching is exact and case-sensitive; null or unknown strings give SIMPLE, e.g. "Full" gives
     * SIMPLE.
     */
    public static SyncType parse(String type) {
        for (SyncType syncType : values()) {
            if (syncType.type.equals(type)) {
                return syncType;
            }
        }
        return SIMPLE;
    }
}
