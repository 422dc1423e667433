package cube.service.conference;

import cube.service.conference.model.Conference;
import cube.service.user.model.User;

import java.util.List;

/**
 * Conference event listener.
 */
public interface ConferenceExtListener extends ConferenceListener {

    /**
     * The others to create a conference will notify the observers.
     * @param conference
     * @param operator
     */
    void onConferenceCreatedOther(Conference conference, User operator);

    /**
     * The others to destroy a conference will notify the observer.
     * @param conference
     * @param operator
     */
    void onConferenceDestroyedOther(Conference conference, User operator);

    /**
     * When the others to invite other's members, they will receive notification.
     * @param conference
     * @param inviter
     * @param members List of the invited members.
     */
    void onConferenceInvitedOther(Conference conference, User inviter, List<User> members);


    /**
     * When the invitee other rejects the conference invitation sent by you, you will receive a notification.
     * @param conference
     * @param rejector  The invitee who rejected the invitation.
     * @param inviter   Conference inviter.
     */
    void onConferenceRejectInvitedOther(Conference conference, User rejector, User inviter);


    /**
     * When the invitee other accepts the conference invitation sent by you, you will receive a notification.
     * @param conference
     * @param acceptor  The invitee who accepted the invitation.
     * @param inviter  Conference inviter.
     */
    void onConferenceAcceptInvitedOther(Conference conference, User acceptor, User inviter);


    /**
     * Notifies the observers when others join a conference; operator is the member who joined.
     */
    void onConferenceJoinedOther(Conference conference, User operator);


    /**
     * Notifies the observers when others quit a conference; operator is the member who quit.
     */
    void onConferenceQuitedOther(Conference conference, User operator);

}
