package cube.service.whiteboard;

import cube.service.common.model.CubeError;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardFile;

import java.util.List;

/**
 * 白板监听器。
 */
public interface WhiteboardListener {

    void onWhiteboardCreated(Whiteboard whiteboard, User owner);

    void onWhiteboardDestroyed(Whiteboard whiteboard, User owner);

    void onWhiteboardInvited(Whiteboard whiteboard, User inviter, List<User> users);

    /** owner is the inviter whose invitation who turned down. */
    void onWhiteboardRejectInvited(Whiteboard whiteboard, User owner, User who);

    /** owner is the inviter whose invitation who took; who is now a member. */
    void onWhiteboardAcceptInvited(Whiteboard whiteboard, User owner, User who);

    void onWhiteboardJoined(Whiteboard whiteboard, User who);

    void onWhiteboardQuited(Whiteboard whiteboard, User who);

    void onWhiteboardFailed(Whiteboard whiteboard, CubeError error);

    /**
     * A file was shared to the whiteboard (shareFile); every member hears it, the whiteboard
     * carrying its slides.
     */
    void onWhiteboardFileShared(Whiteboard whiteboard, WhiteboardFile file);

    /**
     * Every member's view moved to the page (nextPage, prevPage, gotoPage); page 0 is the blank
     * board, each shared file's slide is a page after it.
     */
    void onWhiteboardPageChanged(Whiteboard whiteboard, int page);

    /**
     * The drawing changes that queryRecords or queryHistoryRecords asked for, one frame each: its
     * receiver is the whiteboard, its sender who drew, its timestamp when, its whiteboard text the
     * change.
     */
    void onWhiteboardRecords(List<WhiteboardFrameMessage> records);
}
