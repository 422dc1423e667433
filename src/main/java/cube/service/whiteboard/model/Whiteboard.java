/*
 * Models a whiteboard as a kind of group. It inherits membership, ownership and group settings,
 * and adds its own identifier and a slide list.
 */
package cube.service.whiteboard.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.util.List;

public class Whiteboard extends Group {

    /**
     * Set from groupId as it stands when the Group constructor returns, because field initialisers
     * run after super(). Later assignments to groupId do not change this field.
     */
    public String whiteboardId = this.groupId;

    public List<WhiteboardSlide> whiteboardSlides;

    public Whiteboard(GroupType type, String display) {
        super(type, display);
    }

    @Override
    public String toString() {
        // Lists the whiteboard's own fields first, then the inherited group fields.
        return "Whiteboard{" +
                "whiteboardId='" + whiteboardId + '\'' +
                ", members=" + members +
                ", invites=" + invites +
                ", whiteboardSlides=" + whiteboardSlides +
                ", created=" + created +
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
                ", guests=" + guests +
                '}';
    }
}
