package cube.service.group;

import cube.service.common.model.CubeError;
import cube.service.group.model.Group;
import cube.service.user.model.User;

import java.util.List;

/**
 * Observer of group events, registered through GroupService.addGroupListener. Every method is
 * abstract, so an implementation must provide all fifteen callbacks, even as empty bodies.
 * GroupExtListener extends this interface, so changing a signature here also changes every
 * GroupExtListener implementation. Parameter shapes differ and must match the event: member and
 * master changes and onGroupInvited pass a List of users, while apply, reject and invite-joined
 * events pass single users. onGroupFailed is the only callback that carries a CubeError, together
 * with the group the failed operation targeted.
 */
public interface GroupListener {

    /**
     * Group establishment notice.
     *
     * @param group    Group created.
     * @param operator Operator.
     */
    void onGroupCreated(Group group, User operator);

    /**
     * Group destruction notification.
     *
     * @param group    Group destroyed.
     * @param operator Operator.
     */
    void onGroupDestroyed(Group group, User operator);

    /**
     * Own exit notification.
     *
     * @param group    Group quited.
     * @param operator Operator.
     */
    void onGroupQuited(Group group, User operator);

    /**
     * Update group information notification.
     *
     * @param group    Group updated.
     * @param operator Operator.
     */
    void onGroupUpdated(Group group, User operator);

    /**
     * Notice of joining new members.
     *
     * @param group    The group to be added.
     * @param operator Operator.
     * @param members  Added members.
     */
    void onMemberAdded(Group group, User operator, List<User> members);

    /**
     * Notice of removing group members.
     *
     * @param group    The group to be removed.
     * @param operator Operator.
     * @param members  Removed members.
     */
    void onMemberRemoved(Group group, User operator, List<User> members);

    /**
     * Notice of newly added management users.
     *
     * @param group    The group to be added.
     * @param operator Operator.
     * @param masters  Administrators added.
     */
    void onMasterAdded(Group group, User operator, List<User> masters);

    /**
     * Revocation management rights notice.
     *
     * @param group    The group to be removed.
     * @param operator Operator.
     * @param masters  Administrators to be removed.
     */
    void onMasterRemoved(Group group, User operator, List<User> masters);

    /**
     * Notice of the application to join the group.
     *
     * @param group    The group to apply.
     * @param operator Applicant user.
     * @param owner    Group Administrator.
     */
    void onGroupApplied(Group group, User operator, User owner);

    /**
     * The application to join the group was approved.
     *
     * @param group    The group to apply.
     * @param operator Applicant user.
     * @param owner    Group Administrator.
     */
    void onGroupApplyJoined(Group group, User operator, User owner);

    /**
     * The application to join the group was rejected.
     *
     * @param group    The group to apply.
     * @param operator Applicant user.
     * @param owner    Group Administrator.
     */
    void onGroupRejectApplied(Group group, User operator, User owner);

    /**
     * Invitation to join the group notice.
     *
     * @param group    The group that pulls the user.
     * @param inviter The user who initiates the invitation.
     * @param invited The invited user.
     */
    void onGroupInvited(Group group, User inviter, List<User> invited);

    /**
     * Join group invitation was rejected.
     *
     * @param group  The group that pulls the user.
     * @param invite Invitation user.
     * @param reject User who rejected the invitation.
     */
    void onGroupRejectInvited(Group group, User invite, User reject);

    /**
     * The invitation to join the group was accepted.
     *
     * @param group   The group that pulls the user.
     * @param inviter The user who initiates the invitation.
     * @param invited The invited user.
     */
    void onGroupInviteJoined(Group group, User inviter, User invited);

    /**
     * Group operation failure notification.
     *
     * @param group The group to which the operation was performed.
     * @param error Error message.
     */
    void onGroupFailed(Group group, CubeError error);
}
