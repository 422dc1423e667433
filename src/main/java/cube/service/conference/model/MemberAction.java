/*
 * One member device's list of control actions, with a Reason code and text attached.
 */
package cube.service.conference.model;

import java.util.List;

public class MemberAction {

    public String cubeId;

    public String deviceId;

    public List<ControlAction> actions;

    public Reason reason;


    public static class Reason {
        public int code;
        public String desc;
    }

}
