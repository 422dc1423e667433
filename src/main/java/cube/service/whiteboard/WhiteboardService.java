/*
 * Declares the whiteboard operations: registering listeners, the session lifecycle keyed by group
 * id (create, destroy, join, quit, invite, accept, reject), drawing tools and styles, undo, redo
 * and zoom, shared files and page navigation, import, export and record queries. Results of the
 * query, export and import methods come back through CubeCallback arguments. The drawing surface
 * is obtained as an Android View via getView.
 */
package cube.service.whiteboard;

import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.whiteboard.model.WhiteBoardInfo;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;

import java.io.File;
import java.util.List;

public interface WhiteboardService {

    void addWhiteboardListener(WhiteboardListener listener);

    void removeWhiteboardListener(WhiteboardListener listener);

    void create(WhiteboardConfig config);

    void destroy(String groupId);

    void join(String groupId);

    void quit(String groupId);

    void inviteMembers(String groupId, List<String> members);

    void rejectInvite(String groupId, String inviterId);

    void acceptInvite(String groupId, String inviterId);

    void setLineWeight(int weight);

    void setLineColor(String color);

    void selectPencil();

    /**
     * Deprecated; the other select methods choose the pencil, rectangle, ellipse or arrow tool.
     */
    @Deprecated
    void selectText();

    void selectRect();

    void selectEllipse();

    void selectArrow();

    void unSelect();

    void undo();

    void redo();

    void erase();

    void cleanup();

    void zoom(float ratio);

    /**
     * Returns a boxed Float rather than a primitive float.
     */
    Float getZoomRatio();

    /**
     * Two overloads share a file, one taking a path string and one taking a File object.
     */
    void shareFile(String filePath);

    void shareFile(File file);

    void listFile(String wbId, CubeCallback<List<WhiteboardSlide>> callback);

    void nextPage();

    void prevPage();

    void gotoPage(int page);

    View getView();

    void exportWhiteboard(CubeCallback<String> callback);

    void importWhiteboard(String filePath, CubeCallback<Boolean> callback);

    void setBackgroundColor(String color);

    void queryRecords(String wbId, boolean after, long anchorDate);

    void queryHistoryRecords(String description, long startTime, long endTime);

    boolean isSelf(Whiteboard wb);
    /**
     * Looks up whiteboards for several groups in one call. The result arrives as a WhiteBoardInfo
     * that wraps a list of whiteboards.
     */
    void queryWhiteboardByGroupId(List<String> groupIds, String s, CubeCallback<WhiteBoardInfo> callback);

    void queryWhiteboardByCubeId(String cubeId, int number, int size, CubeCallback<WhiteBoardInfo> callback);

}
