/*
 * Serializable record of one control step in a conference: who acted, on whom, which
 * ControlAction, and when; Conference keeps a list of these as its actions. The nested State pairs
 * a numeric code with its text.
 */
package cube.service.conference.model;

import cube.service.user.model.User;

import java.io.Serializable;

public class ConferenceControl implements Serializable {

    /**
     * Controller.
     */
    public User control;

    /**
     * Controlled member.
     */
    public User controlled;

    /**
     * Action.
     */
    public ControlAction action;

    /**
     * Timestamp to do the control action.
     */
    public long timestamp;


    public static class State implements Serializable {

        /**
         * State code.
         */
        public int code;

        /**
         * Description of code.
         */
        public String desc;
    }

    @Override
    public String toString() {
        // Only the action and timestamp are printed; both User fields are left out of the text.
        return "ConferenceControl{" +
                ", action=" + action +
                ", timestamp=" + timestamp +
                '}';
    }
}
