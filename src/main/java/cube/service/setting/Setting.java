/*
 * User settings as one Serializable object. It groups the top and mute maps, notification options,
 * do-not-disturb options and a device token. Both nested config classes implement Serializable
 * too, so Java serialization of a Setting can include notify and disturb. The outer object and
 * each nested config carry their own updateTime.
 */
package cube.service.setting;

import java.io.Serializable;
import java.util.Map;

public class Setting implements Serializable {

    /**
     * String keys with Long values; SettingListener reports changes to this map together with a
     * session id.
     */
    public Map<String, Long> topMap;
    public Map<String, Long> muteMap;
    public NotifyConfig notify;
    public DisturbConfig disturb;
    public String deviceToken;

    public long updateTime;

    /**
     * Four on/off switches for how notifications are shown or signalled.
     */
    public static class NotifyConfig implements Serializable {

        public boolean isAlerts;

        public boolean isDetails;

        public boolean isSound;

        public boolean isVibrate;

        public long updateTime;

        @Override
        public String toString() {
            return "NotifyConfig{" +
                    "isAlerts=" + isAlerts +
                    ", isDetails=" + isDetails +
                    ", isSound=" + isSound +
                    ", isVibrate=" + isVibrate +
                    ", updateTime=" + updateTime +
                    '}';
        }
    }

    /**
     * Holds a do-not-disturb switch with start and end times kept as strings.
     */
    public static class DisturbConfig implements Serializable {

        public boolean isNotDisturb;

        public String startTime;

        public String endTime;

        public long updateTime;

        @Override
        public String toString() {
            return "DisturbConfig{" +
                    "isNotDisturb=" + isNotDisturb +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", updateTime=" + updateTime +
                    '}';
        }
    }

    /**
     * Prints the maps and nested configs through their own toString methods.
     */
    @Override
    public String toString() {
        return "Setting{" +
                "topMap=" + topMap +
                ", muteMap=" + muteMap +
                ", notify=" + notify +
                ", disturb=" + disturb +
                ", deviceToken='" + deviceToken + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
