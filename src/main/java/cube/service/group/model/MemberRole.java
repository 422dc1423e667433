/*
 * Member roles, each holding its lowercase wire string in role; no @SerializedName is declared
 * here, unlike GroupType.
 */
package cube.service.group.model;

import java.io.Serializable;

public enum MemberRole implements Serializable {
    /**
     * 所有者。
     */
    OWNER("owner"),

    /**
     * 管理员。
     */
    MASTER("master"),

    /**
     * 成员。
     */
    MEMBER("member"),

    GUEST("guest");

    MemberRole(String role) {
        this.role = role;
    }

    public String role;
}
