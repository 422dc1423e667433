/*
 * Group record handled as JSON through Gson and as a Java Serializable. It holds timestamps,
 * capacity, identity, founder and owner, a bound group, openness, type, and four member lists
 * split by relationship. When Gson reads JSON, groupId is also filled from the key "name" and
 * isOpen from "open". The constructor sets only type and display name, so every other field keeps
 * its default until it is assigned.
 */
package cube.service.group.model;

import com.google.gson.annotations.SerializedName;

import cube.service.group.GroupType;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {

    /**
     * 创建时间戳。
     */
    public long created;

    /**
     * 从服务器获取的过期时间。
     */
    public long expired;

    /**
     * 最大成员数量。
     */
    public long maxNumber;

    /**
     * 群组的唯一标识。
     */
    @SerializedName(value = "groupId", alternate = {"name"})
    public String groupId;

    /**
     * 群组展示名称。
     */
    public String displayName;

    /**
     * 群组头像。
     */
    public String avatar;

    /**
     * 群组创建者 CubeID。
     */
    public String founder;

    /**
     * 群组所有者 CubeID。
     */
    public String owner;

    /**
     * 与群组绑定的群组 ID。
     */
    public String bindGroupId;

    /**
     * 是否可以随便加入。
     */
    @SerializedName("open")
    public boolean isOpen;

    /**
     * 群组类型。
     */
    public GroupType type;

    /**
     * None of the four lists has an initialiser, so each one is null until deserialization or a
     * caller assigns it.
     */
    public List<Member> masters;

    public List<Member> members;

    public List<Member> invites;

    public List<Member> guests;

    /**
     * 构造函数。
     */
    public Group(GroupType type, String name){
        this.type = type;
        this.displayName = name;
    }

    /**
     * Returns the stored list itself, not a copy, so callers that change it change this group; the
     * result may be null.
     */
    public List<Member> getMembers(){
        return this.members;
    }

    @Override
    public String toString() {
        // The nested member lists print through Member.toString, and type prints as the enum
        // constant name.
        return "Group{" +
                "created=" + created +
                ", expired=" + expired +
                ", maxNumber=" + maxNumber +
                ", groupId='" + groupId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", founder='" + founder + '\'' +
                ", owner='" + owner + '\'' +
                ", bindGroupId='" + bindGroupId + '\'' +
                ", isOpen=" + isOpen +
                ", type=" + type +
                ", masters=" + masters +
                ", members=" + members +
                ", invites=" + invites +
                ", guests=" + guests +
                '}';
    }
}
