package cube.service.sharedesktop.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

/**
 * Group configuration reused for share desktops. It adds nothing beyond GroupConfig.
 */
public class ShareDesktopConfig extends GroupConfig {
    /**
     * 构造函数。
     *
     * @param type        群组类型。
     * @param displayName 群名称。
     */
    public ShareDesktopConfig(GroupType type, String displayName) {
        super(type, displayName);
    }
}
