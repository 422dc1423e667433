/*
 * Holds the payload for an accept or reject invite notice: the ShareDesktop plus two users, from
 * and user. Each of the three fields has one setter and one getter.
 */
package cube.service.sharedesktop.model;

import cube.service.user.model.User;

public class AcceptOrRejectSdInviteNotifyData {
    private ShareDesktop sd;
    private User from;
    private User user;

    public void setSd(ShareDesktop sd) {
        this.sd = sd;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ShareDesktop getSd() {
        return sd;
    }

    public User getFrom() {
        return from;
    }

    public User getUser() {
        return user;
    }
}
