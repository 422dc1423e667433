package cube.service.conference.model;

import java.io.Serializable;

/**
 * Defaults: a new member can speak, hear and watch, but is not in a call, is not the speaker, and
 * has video encoding off.
 */
public class MemberStatus implements Serializable {

    /**
     * The status of call/voice call/video call.
     */
    public boolean call = false;


    /**
     * Is the member in speaking state.
     */
    public boolean isSpeaker = false;

    /**
     * Member can emit audio stream or not.
     */
    public boolean canSpeak = true;

    /**
     * Member can receive audio stream or not.
     */
    public boolean canHear = true;

    /**
     * Member can receive video stream or not.
     */
    public boolean canWatch = true;

    /**
     * Is video encoder enabled.
     */
    public boolean videoEnabled = false;

    /**
     * The conference participant device id.
     */
    public String deviceId;


    /**
     * Conference SIP number.
     */
    public String sipName;


    /**
     * Conference SIP password.
     */
    public String sipPassword;

    /**
     * Is talking.
     */
    public boolean talking;

    /**
     * Prints every field, including sipName and sipPassword.
     */
    @Override
    public String toString() {
        return "MemberStatus{" +
                "call=" + call +
                ", isSpeaker=" + isSpeaker +
                ", canSpeak=" + canSpeak +
                ", canHear=" + canHear +
                ", canWatch=" + canWatch +
                ", videoEnabled=" + videoEnabled +
                ", deviceId='" + deviceId + '\'' +
                ", sipName='" + sipName + '\'' +
                ", sipPassword='" + sipPassword + '\'' +
                ", talking='" + talking + '\'' +
                '}';
    }
}
