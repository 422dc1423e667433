/*
 * Describes a device by name, version, platform and id; the values are set only by the
 * four-argument constructor and read through the getters.
 */
package cube.service.common.model;

import java.io.Serializable;

/**
 * 设备信息。
 */
public class DeviceInfo implements Serializable {

    private String name;

    private String version;

    private String platform;

    private String deviceId;

    /**
     * Leaves every field null; no setter fills them afterwards, though Java deserialization
     * restores them.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String name, String version, String platform, String deviceId) {
        this.name = name;
        this.version = version;
        this.platform = platform;
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "DeviceInfo{name='" + name + "', version='" + version + "', platform='" + platform
                + "', deviceId='" + deviceId + "'}";
    }
}
