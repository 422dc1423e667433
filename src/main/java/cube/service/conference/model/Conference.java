package cube.service.conference.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Conference.
 */
public class Conference extends Group implements Serializable {

    /**
     * cube.ms's address.
     */
    public String host;

    /**
     * Signal messages' port of cube.ms.
     */
    public int port;

    /**
     * SSL port of cube.ms.
     */
    public int sslPort;

    /**
     * The number of this conference.
     */
    public String number;

    /**
     * The unique Id of group.
     */
    public String conferenceId = groupId;

    /**
     * Is the MUX conference mode.
     */
    public boolean isMux;

    /**
     * Start time of conference.
     */
    public long startTime;

    /**
     * Pre-set duration of conference.
     */
    public long duration;

    /**
     * Max member number of the conference.
     */
    public int maxMember;

    /**
     * Is it necessary to notify all members when there is a state change event in the conference?
     */
    public boolean autoNotify;

    /**
     * User defined custom data field.
     */
    public String custom;

    /**
     * Data status of each member.
     */
    public HashMap<String, MemberStatus> status;


    /**
     * List of control actions.
     */
    public List<ConferenceControl> actions;


    /**
     * Constructor.
     *
     * @param type 会议类型。
     * @param name 会议名称。
     */
    public Conference(GroupType type, String name) {
        // Field initializers run after this super call, so conferenceId takes the groupId left by
        // the Group constructor; later assignments to groupId do not update conferenceId.
        super(type, name);
    }


    /**
     * status has no initializer, so this returns null until the map is assigned; otherwise it is
     * the same map the field holds.
     */
    public HashMap<String, MemberStatus> getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints the inherited Group fields as well; startTime, duration, maxMember and autoNotify
        // are not included.
        return "Conference{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", sslPort=" + sslPort +
                ", number='" + number + '\'' +
                ", conferenceId='" + conferenceId + '\'' +
                ", bindGroupId='" + bindGroupId + '\'' +
                ", type=" + type +
                ", masters=" + masters +
                ", members=" + members +
                ", invites=" + invites +
                ", isMux=" + isMux +
                ", created=" + created +
                ", expired=" + expired +
                ", maxNumber=" + maxNumber +
                ", groupId='" + groupId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", founder='" + founder + '\'' +
                ", owner='" + owner + '\'' +
                ", isOpen=" + isOpen +
                ", status=" + status +
                ", actions=" + actions +
                ", guests=" + guests +
                ", custom=" + custom +
                '}';
    }
}
