/*
 * Group member view that extends User with a per-group remark name, join and invite timestamps,
 * role and device ID.
 */
package cube.service.group.model;

import cube.service.user.model.User;

public class Member extends User {

    /**
     * 成员在群组中的昵称，有时也称备注。
     */
    public String remarkName;

    /**
     * 进群的时间戳。
     */
    public long joinTime;

    public long inviteTime;

    /**
     * 成员权限。
     */
    public MemberRole role;

    public String deviceId;

    /**
     * 构造函数，指定一个 Cube ID。
     */
    public Member(String cubeId) {
        // cubeId is inherited from User. This constructor fills only that field, so role stays
        // null until it is set.
        super();
        this.cubeId = cubeId;
    }

    @Override
    public String toString() {
        // Only cubeId is printed from the inherited User fields; any other User fields do not
        // appear.
        return "Member{" +
                "remarkName='" + remarkName + '\'' +
                ", joinTime=" + joinTime +
                ", inviteTime=" + inviteTime +
                ", role=" + role +
                ", deviceId='" + deviceId + '\'' +
                "cubeId=" + cubeId +
                '}';
    }
}
