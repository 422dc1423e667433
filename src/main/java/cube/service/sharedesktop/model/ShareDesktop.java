/*
 * A desktop-sharing session modelled as a Group. It adds a host, share and receive ports, a
 * desktop id, a member list, and a join config.
 */
package cube.service.sharedesktop.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.util.List;

public class ShareDesktop extends Group {

    public String host;
    public int sharePort;
    public int receivePort;
    public String desktopId;
    public List<ShareDesktopMember> sdMembers;

    public JoinShareDesktopConfig config;

    /**
     * Holds a display name and type, each with a getter and setter, plus a bind group id.
     */
    public static class JoinShareDesktopConfig {
        private String displayName;

        private String type;

        /**
         * Has a getter but no setter, so it is assigned directly through this public field.
         */
        public String bindGroupId;

        public String getBindGroupId() {
            return bindGroupId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * 构造函数。
     *
     * @param type        群组类型。
     * @param displayName 显示名称。
     */
    public ShareDesktop(GroupType type, String displayName) {
        // Group state comes from the Group constructor with the given type and name.
        super(type, displayName);
    }

    @Override
    public String toString() {
        // Lists only the fields this class adds; none of the inherited Group fields are printed.
        return "ShareDesktop{" +
                "host='" + host + '\'' +
                ", sharePort=" + sharePort +
                ", receivePort=" + receivePort +
                ", desktopId='" + desktopId + '\'' +
                ", sdMembers=" + sdMembers +
                '}';
    }
}
