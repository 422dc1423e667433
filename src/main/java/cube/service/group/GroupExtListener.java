package cube.service.group;

import cube.service.group.model.Group;
import cube.service.user.model.User;

import java.util.List;

/**
 * Group service extension observer.
 */
public interface GroupExtListener extends GroupListener {

    /**
     * Group establishment notification from other devices of the owner.
     *
     * @param group    Group created.
     * @param operator Operator.
     */
    void onGroupCreatedOther(Group group, User operator);

    /**
     * Group destruction notice of other devices belonging to the owner.
     *
     * @param group    Group destroyed.
     * @param operator Operator.
     */
    void onGroupDestroyedOther(Group group, User operator);

    /**
     * Notification that the current devic's receives invitated group．
     *
     * @param group   The group that pulls the user.
     * @param inviter The user who initiates the invitation.
     * @param invited The invited user.
     */
    void onGroupInvitedOther(Group group, User inviter, List<User> invited);

    /**
     * Current devic's refuses the invitation of group.
     *
     * @param group  The group that pulls the user.
     * @param invite Invitation user.
     * @param reject User who rejected the invitation.
     */
    void onGroupRejectInvitedOther(Group group, User invite, User reject);

    /**
     * Current devic's receives invitation of group member.
     *
     * @param group   The group that pulls the user.
     * @param invite Invitation user.
     * @param invited The pulled user.
     */
    void onGroupInviteJoinedOther(Group group, User invite, User invited);
}
