package cube.service.conference;

import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.group.GroupType;

import java.util.List;

/**
 * Conference service.
 */
public interface ConferenceService {

    /**
     * Add conference listener.
     * @param listener  Conference event listener.
     */
    void addConferenceListener(ConferenceListener listener);

    /**
     * Remove conference listener.
     * @param listener  Conference event listener.
     */
    void removeConferenceListener(ConferenceListener listener);

    /**
     * Create a conference from a config rather than an id, so number, force, isMux and the time
     * settings all come from ConferenceConfig.
     */
    void create(ConferenceConfig conference);

    /**
     * Destroy a conference.
     *
     * @param conferenceId  Conference Id.
     */
    void destroy(String conferenceId);

    /**
     * Join a conference.
     * @param conferenceId  Conference Id.
     */
    void join(String conferenceId);

    /**
     * Quit a conference.
     * @param conferenceId  Conference Id.
     */
    void quit(String conferenceId);

    /**
     * Invite new members into conference.
     *
     * @param conferenceId  Conference Id.
     * @param inviteeList   The list of invitees.
     */
    void inviteMembers(String conferenceId, List<String> inviteeList);

    /**
     * Reject a conference invitation.
     * @param conferenceId  Conference Id.
     * @param inviter   Conference inviter.
     */
    void rejectInvite(String conferenceId, String inviter);

    /**
     * Accept a conference invitation.
     * @param conferenceId  Conference Id.
     * @param inviter   Conference inviter.
     */
    void acceptInvite(String conferenceId, String inviter);

    /**
     * Switch audio on or off for the given conference.
     */
    void setAudioEnabled(String conferenceId, boolean enabled);

    /**
     * Switch video on or off for the given conference.
     */
    void setVideoEnabled(String conferenceId, boolean enabled);

    /**
     * Add audio control over a member of the conference.
     */
    void addControlAudio(String conferenceId, String member);

    /**
     * Add video control over a member of the conference.
     */
    void addControlVideo(String conferenceId, String member);

    /**
     * Make a member as one presenter.
     * @param conferenceId  Conference Id.
     * @param member    Member cube Id.
     */
    void addPresenter(String conferenceId, String member);

    /**
     * Remove the presenter
     * @param conferenceId  Conference Id.
     * @param member    Member cube Id.
     */
    void removePresenter(String conferenceId, String member);

    /**
     * Change the audio speaker.
     * @param conferenceId  Conference Id.
     * @param member    Member cube Id.
     */
    void changeSpeaker(String conferenceId, String member);

    /**
     * Set a member deaf.
     * @param conferenceId
     * @param member
     * @param deaf
     */
    void setMemberDeaf(String conferenceId, String member, boolean deaf);

    /**
     * Set a member mute or unmute.
     */
    void setMemberMute(String conferenceId, String member, boolean mute);

    /**
     * Set whether a member's video is muted.
     */
    void setMemberWatch(String conferenceId, String member, boolean videoMute);

    /**
     * Kick the member
     * @param conferenceId  Conference Id.
     * @param member    Member cube Id.
     */
    void kickMember(String conferenceId, String member);


    /**
     * Check if the conference exist by id.
     * @param conferenceId  Conference Id.
     * @return  Return true if exist.
     */
    boolean isConference(String conferenceId);

    /**
     * Parse a group conference name to Conference model.
     * @param number
     * @return
     */
    Conference parse(String number);

    /**
     * Get the captured stream of the local or remote port.
     * @param conferenceId
     * @param id
     * @param local
     * @return
     */
    String getCapturedCameraImages(String conferenceId, String id, boolean local);

    /**
     * Get the self video render view.
     * @return  The local video render view.
     */
    View getLocalView();

    /**
     * Get camera video render view.
     * @return
     */
    View getRemoteView();

    /**
     * Is the local member in conference.
     * @param conference
     * @return
     */
    boolean isSelf(Conference conference);


    /**
     * Query all conferences; the list is delivered asynchronously through the callback.
     */
    void queryAllConferences(CubeCallback<List<Conference>> callback);

    /**
     * The callback here is typed to a single Conference, unlike the other queries, which deliver a
     * List.
     */
    void queryConferencesByConferenceIds(List<String> conferenceIds, CubeCallback<Conference> callback);

    /**
     * Query the conferences whose group type is in the given list.
     */
    void queryConferences(List<GroupType> typeList, CubeCallback<List<Conference>> callback);

    /**
     * Query the conferences belonging to the given group ids.
     */
    void queryConferencesByGroupIds(List<String> groupIds, CubeCallback<List<Conference>> callback);

}
