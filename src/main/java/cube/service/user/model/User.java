/*
 * Holds a user's cube id, display name and avatar, all public and mutable; toString quotes each
 * field, so a null field prints as 'null'.
 */
package cube.service.user.model;

import java.io.Serializable;

/**
 * 用户信息。
 */
public class User implements Serializable {

    public String cubeId;

    public String displayName;

    public String avatar;

    public User() {
    }

    public User(String cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public String toString() {
        return "User{cubeId='" + cubeId + "', displayName='" + displayName + "', avatar='" + avatar + "'}";
    }
}
