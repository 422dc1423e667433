/*
 * Callback interface for conference events: creation, destruction, joining and quitting,
 * invitations with their acceptance or rejection, control actions, and failures, each given the
 * conference and the user, control or error involved.
 */
package cube.service.conference;

import cube.service.common.model.CubeError;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceControl;
import cube.service.user.model.User;

import java.util.List;

/**
 * 会议监听器。
 */
public interface ConferenceListener {

    void onConferenceCreated(Conference conference, User operator);

    void onConferenceDestroyed(Conference conference, User operator);

    /**
     * members lists the users invited; inviter is the one who sent the invitation.
     */
    void onConferenceInvited(Conference conference, User inviter, List<User> members);

    /**
     * rejector declined an invitation sent by inviter.
     */
    void onConferenceRejectInvited(Conference conference, User rejector, User inviter);

    void onConferenceAcceptInvited(Conference conference, User acceptor, User inviter);

    void onConferenceJoined(Conference conference, User operator);

    void onConferenceQuited(Conference conference, User operator);

    /**
     * A control action changed a member's status (or kicked the member), heard by every member.
     */
    void onConferenceControlled(Conference conference, ConferenceControl control);

    void onConferenceFailed(Conference conference, CubeError error);
}
