/*
 * Extends the desktop-sharing listener with "Other" variants of create, destroy, accept, reject,
 * apply, quit and invite events. Most variants take the ShareDesktop and a user, and some take a
 * second user named from or to. An implementer must also supply every method of
 * ShareDesktopListener.
 */
package cube.service.sharedesktop;

import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

public interface ShareDesktopExtListener extends ShareDesktopListener {

    public void onShareDesktopCreatedOther(ShareDesktop sd, User user);

    public void onShareDesktopDestroyedOther(ShareDesktop sd, User user);

    public void onShareDesktopAcceptAppliedOther(ShareDesktop sd, User user, User from);

    public void onShareDesktopRejectAppliedOther(ShareDesktop sd, User user, User from);

    public void onShareDesktopApplyJoinedOther(ShareDesktop sd, User user, User to);

    public void onShareDesktopQuitedOther(ShareDesktop sd, User user);

    public void onShareDesktopInvitedOther(ShareDesktop sd, User user);

    public void onShareDesktopInviteJoinedOther(ShareDesktop sd, User user, User to);

    public void onShareDesktopRejectInvitedOther(ShareDesktop sd, User user, User from);
}
