/*
 * Callbacks for a shared desktop's lifecycle: create, destroy, apply and its accept or reject,
 * join, quit, invite and its join or reject, plus a failure carrying a CubeError.
 * onShareDesktopConnectShared passes the host and share port, with the port as a String.
 */
package cube.service.sharedesktop;

import cube.service.common.model.CubeError;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

public interface ShareDesktopListener {

    public void onShareDesktopCreated(ShareDesktop sd, User user);

    public void onShareDesktopDestroyed(ShareDesktop sd, User user);

    public void onShareDesktopApplied(ShareDesktop sd, User user);

    public void onShareDesktopAcceptApplied(ShareDesktop sd, User user, User from);

    public void onShareDesktopRejectApplied(ShareDesktop sd, User user, User from);

    public void onShareDesktopApplyJoined(ShareDesktop sd, User user, User to);

    /**
     * The port arrives as a String here, while ShareDesktop.sharePort is an int.
     */
    public void onShareDesktopConnectShared(ShareDesktop sd, String csServerHost, String sharePort);

    public void onShareDesktopQuited(ShareDesktop sd, User user);

    public void onShareDesktopInvited(ShareDesktop sd, User user);

    public void onShareDesktopInviteJoined(ShareDesktop sd, User user, User to);

    public void onShareDesktopRejectInvited(ShareDesktop sd, User user, User to);

    public void onShareDesktopFailed(CubeError error);

    /**
     * The four deprecated remote-desktop callbacks must still be implemented, since the interface
     * declares them without default bodies.
     */
    @Deprecated
    public void onRemoteDesktopShared(ShareDesktop sd);

    @Deprecated
    public void onRemoteDesktopRevoked(ShareDesktop sd);

    @Deprecated
    public void onRemoteDesktopLoading();

    @Deprecated
    public void onRemoteDesktopPlay();
}
