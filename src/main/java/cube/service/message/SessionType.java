/*
 * Session kinds with integer codes; None is -1, so codes run from -1 to 3.
 */
package cube.service.message;

public enum SessionType {

    None(-1),
    P2P(0),
    Group(1),
    Secret(2),
    SystemMessage(3);

    public int type;

    SessionType(int type) {
        this.type = type;
    }

    /**
     * Any unmatched code returns None, so -1 and an unknown code cannot be told apart after
     * parsing.
     */
    public static SessionType parse(int type) {
        for(SessionType ct: SessionType.values()) {
            if (ct.type == type) {
                return ct;
            }
        }
        return None;
    }
}
