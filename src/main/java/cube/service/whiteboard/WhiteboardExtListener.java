/*
 * Extends the whiteboard listener with callbacks for whiteboard events that name other users:
 * creation, destruction, invitation, acceptance or rejection of an invitation, joining and
 * quitting. Each callback carries the whiteboard and the users involved.
 */
package cube.service.whiteboard;

import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

import java.util.List;

public interface WhiteboardExtListener extends WhiteboardListener {

    void onWhiteboardCreatedOther(Whiteboard whiteboard, User owner);

    void onWhiteboardDestroyedOther(Whiteboard whiteboard, User owner);

    /**
     * Delivers the inviter and the whole list of invited users in one call.
     */
    void onWhiteboardInvitedOther(Whiteboard whiteboard, User inviter, List<User> users);

    void onWhiteboardRejectInvitedOther(Whiteboard whiteboard, User owner, User who);

    void onWhiteboardAcceptInvitedOther(Whiteboard whiteboard, User owner, User who);

    void onWhiteboardJoinedOther(Whiteboard whiteboard, User who);

    void onWhiteboardQuitedOther(Whiteboard whiteboard, User who);
}
