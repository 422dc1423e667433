/*
 * Whiteboard creation settings that add nothing to a group configuration, passed to
 * WhiteboardService.create.
 */
package cube.service.whiteboard.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

public class WhiteboardConfig extends GroupConfig {

    public WhiteboardConfig(GroupType type, String display) {
        super(type, display);
    }
}
