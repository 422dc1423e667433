package cube.service.conference.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

/**
 * Settings passed to ConferenceService.create. isMux and force default to false, and the numeric
 * fields stay 0 until set.
 */
public class ConferenceConfig extends GroupConfig {

    /**
     * Is the MUX multi-media conference mode.
     */
    public boolean isMux = false;

    /**
     * Whether to forcibly create a conference with the same name.
     */
    public boolean force = false;

    /**
     * The pre-defined conference number.
     */
    public String number;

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
     * Constructor.
     *
     * @param type 会议类型。
     * @param name 会议名称。
     */
    public ConferenceConfig(GroupType type, String name) {
        // type and name are handled by GroupConfig.
        super(type, name);
    }

    @Override
    public String toString() {
        // Prints only the conference fields, not those inherited from GroupConfig.
        return "ConferenceConfig{" +
                "isMux=" + isMux +
                ", force=" + force +
                ", number='" + number + '\'' +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", maxMember=" + maxMember +
                ", autoNotify=" + autoNotify +
                ", custom=" + custom +
                '}';
    }

}
