package cube.service.group;

import cube.service.common.CubeCallback;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.QueryGroup;

import java.util.List;

/**
 * Group service.
 */
public interface GroupService {

    /**
     * Attach service observer.
     *
     * @param listener The group listener.
     */
    void addGroupListener(GroupListener listener);

    /**
     * Remove service observer.
     *
     * @param listener The group listener.
     */
    void removeGroupListener(GroupListener listener);

    /**
     * Create a group to join current user，，Group type see：GroupType。
     */
    void create(GroupConfig config);

    /**
     * Destroy a group.
     */
    void destroy(String groupId);

    /**
     * Exit a group since it joined.
     */
    void quit(String groupId);

    /**
     * Add a member to group.
     */
    void addMembers(String groupId, List<String> cubeIds);

    /**
     * Remove group member.
     */
    void removeMembers(String groupId, List<String> cubeIds);

    /**
     * Add a group administrator.
     *
     * @param groupId  Group id.
     * @param masterIds The id of the group administrator.
     */
    void addMaster(String groupId, List<String> masterIds);

    /**
     * Cancel group administrator.
     *
     * @param groupId  Group id.
     * @param masterIds The id of the group administrator.
     */
    void removeMaster(String groupId, List<String> masterIds);

    /**
     * Invite member.
     */
    void inviteMembers(String groupId, List<String> cubeIds);

    /**
     * Reject the invitation.
     */
    void rejectInvite(String groupId, String cubeId);

    /**
     * Accept the invitation.
     */
    void acceptInvite(String groupId, String cubeId);

    /**
     * Apply to join group.
     */
    void applyJoin(String groupId);

    /**
     * Reject application.
     */
    void rejectApply(String groupId, String cubeId);

    /**
     * Accept application.
     */
    void acceptApply(String groupId, String cubeId);

    /**
     * Query groups.
     */
    void queryGroups(int page, int pageSize, CubeCallback<QueryGroup> callback);

    /**
     * Query group details.
     *
     * @param groupId  Group id由来查询群组信息。
     * @param callback 返回群组详细信息。
     */
    void queryGroupDetails(String groupId, CubeCallback<Group> callback);

    /**
     * Update group information.
     */
    void update(Group group);

    /**
     * Is group or not?
     */
    boolean isGroup(String cubeId);

    /**
     * Parser an instance of group by cube id.
     *
     * @param cubeId The group cube id.
     * @return Return null on invalid group.
     */
    Group parse(String cubeId);
}
