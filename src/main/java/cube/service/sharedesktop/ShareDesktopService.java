/*
 * Desktop-sharing actions keyed by a cube id: join, apply, accept or reject an application, invite
 * a list of users, accept or reject an invite, and quit. It also queries and syncs share desktops
 * through CubeCallback, and returns the remote view for display.
 */
package cube.service.sharedesktop;

import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.sharedesktop.model.QueryShareDeskeTop;
import cube.service.sharedesktop.model.ShareDesktop;

import java.util.List;

public interface ShareDesktopService {

    public void addShareDesktopListener(ShareDesktopListener listener);

    public void removeShareDesktopListener(ShareDesktopListener listener);

    public void join(String cubeId);

    public void applyJoin(String cubeId);

    public void acceptApply(String cubeId, String user);

    public void rejectApply(String cubeId, String user);

    public void invite(String cubeId, List<String> userList);

    public void acceptInvite(String cubeId, String user);

    public void rejectInvite(String cubeId, String user);

    public void quit(String cubeId);

    /**
     * Asks for the desktops whose ids are in the list, and returns the result as a
     * QueryShareDeskeTop through the callback.
     */
    public void queryShareDesktop(List<Long> sdWaitSyncIds, CubeCallback<QueryShareDeskeTop> shareDeskeTopCallback);

    public void syncShareDesktop(CubeCallback<List<ShareDesktop>> listCubeCallback);

    public View getRemoteView();

    /**
     * Deprecated; getRemoteView is the non-deprecated view accessor.
     */
    @Deprecated
    public View getLocalView();
}
