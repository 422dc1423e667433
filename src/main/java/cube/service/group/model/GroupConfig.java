/*
 * Parameters for creating a group: capacity, display name, expiry, openness, bound group, type,
 * and the initial member, administrator and invitee lists. The lists are plain ID strings rather
 * than Member objects. isOpen starts true, so a group is open unless the caller clears that flag.
 */
package cube.service.group.model;

import cube.service.group.GroupType;

import java.io.Serializable;
import java.util.List;

public class GroupConfig implements Serializable {

    /**
     * 群组成员上限。
     */
    public long maxNumber;

    /**
     * 群组显示名称。
     */
    public String displayName;

    /**
     * 过期时间。
     */
    public long expired;

    /**
     * 是否开放。
     */
    public boolean isOpen = true;

    /**
     * 绑定的群ID
     */
    public String bindGroupId;

    /**
     * 群组类型。
     */
    public GroupType type;

    /**
     * 初始化的群成员列表。
     */
    public List<String> members;

    /**
     * 初始化的群组的管理员列表。
     */
    public List<String> masters;

    /**
     * 被邀请加入群组的用户列表。
     */
    public List<String> invites;

    /**
     * 构造函数。
     */
    public GroupConfig(GroupType type, String name) {
        this.type = type;
        this.displayName = name;
    }

}
