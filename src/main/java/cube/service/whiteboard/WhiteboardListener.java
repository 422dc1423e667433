package cube.service.whiteboard;

import cube.service.common.model.CubeError;
import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

import java.util.List;

/**
 * 白板监听器。
 */
public interface WhiteboardListener {

    void onWhiteboardCreated(Whiteboard whiteboard, User owner);

    void onWhiteboardDestroyed(Whiteboard whiteboard, User owner);

    void onWhiteboardInvited(Whiteboard whiteboard, User inviter, List<User> users);

    void onWhiteboardRejectInvited(Whiteboard whiteboard, User owner, User who);

    void onWhiteboardAcceptInvited(Whiteboard whiteboard, User owner, User who);

    void onWhiteboardJoined(Whiteboard whiteboard, User who);

    void onWhiteboardQuited(Whiteboard whiteboard, User who);

    void onWhiteboardFailed(Whiteboard whiteboard, CubeError error);
}
