/*
 * Gson maps the JSON keys "device" and "user" onto these fields; DeviceUser adds a creation value
 * and a token to User.
 */
package cube.service.device.model;

import com.google.gson.annotations.SerializedName;

import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

public class RegisterDevice {

    @SerializedName("device")
    public DeviceInfo deviceInfo;

    @SerializedName("user")
    public DeviceUser deviceUser;

    public static class DeviceUser extends User {

        public long create;

        public String cubeToken;
    }
}
