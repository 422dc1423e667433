/*
 * Drives share-desktop sessions, which the server keeps as groups of type share_desktop. Each
 * public operation goes through act(), which sends a shareDesktop request and passes a successful
 * answer to the engine's onNotice under the name of the notice the other devices receive. onNotice
 * turns a notice into listener calls, mostly through the base fire, which picks the Ext "...Other"
 * callbacks when the operator is the signed-in user on another device. Group creation and
 * destruction are heard through the group area and filtered by type. The two views are created
 * lazily from the engine's context.
 */
package cube.core;

import android.view.SurfaceView;
import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupType;
import cube.service.sharedesktop.ShareDesktopExtListener;
import cube.service.sharedesktop.ShareDesktopListener;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.sharedesktop.model.AcceptOrRejectSdInviteNotifyData;
import cube.service.sharedesktop.model.QueryShareDeskeTop;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

import org.json.JSONObject;

import java.util.List;

/**
 * Share desktops: groups of type share_desktop, made and destroyed through the group service, which
 * this service hears too. Each operation's answer carries the notice that the other devices get
 * and is heard as that notice; a refusal goes to onShareDesktopFailed. The remote desktop's
 * picture is a renderer and is not carried: the views only show where it would go.
 */
public class ShareDesktopServiceImpl extends ServiceBase<ShareDesktopListener> implements ShareDesktopService {

    private View remoteView;

    private View localView;

    public ShareDesktopServiceImpl(EngineRoot engine) {
        // Hears the "group" area as well, because the creation and destruction of a share desktop
        // arrive as group notices.
        super(engine, "shareDesktop", "group");
    }

    @Override
    public void addShareDesktopListener(ShareDesktopListener listener) {
        addListener(listener);
    }

    @Override
    public void removeShareDesktopListener(ShareDesktopListener listener) {
        removeListener(listener);
    }

    @Override
    public void join(String cubeId) {
        act("shareDesktop.join", "shareDesktop.joined", json("cubeId", cubeId));
    }

    @Override
    public void applyJoin(String cubeId) {
        act("shareDesktop.apply", "shareDesktop.applied", json("cubeId", cubeId));
    }

    /** @param user the applicant */
    @Override
    public void acceptApply(String cubeId, String user) {
        // acceptApply("sd1", "u2") sends {"cubeId":"sd1","user":"u2"}, and its answer is heard as
        // "shareDesktop.applyAccepted".
        act("shareDesktop.acceptApply", "shareDesktop.applyAccepted", json("cubeId", cubeId, "user", user));
    }

    /** @param user the applicant */
    @Override
    public void rejectApply(String cubeId, String user) {
        act("shareDesktop.rejectApply", "shareDesktop.applyRejected", json("cubeId", cubeId, "user", user));
    }

    @Override
    public void invite(String cubeId, List<String> userList) {
        // The list goes out as a JSON array under "users", since json() turns any Collection into
        // a JSONArray.
        act("shareDesktop.invite", "shareDesktop.invited", json("cubeId", cubeId, "users", userList));
    }

    /** @param user the inviter */
    @Override
    public void acceptInvite(String cubeId, String user) {
        act("shareDesktop.acceptInvite", "shareDesktop.inviteAccepted", json("cubeId", cubeId, "user", user));
    }

    /** @param user the inviter */
    @Override
    public void rejectInvite(String cubeId, String user) {
        act("shareDesktop.rejectInvite", "shareDesktop.inviteRejected", json("cubeId", cubeId, "user", user));
    }

    @Override
    public void quit(String cubeId) {
        act("shareDesktop.quit", "shareDesktop.quited", json("cubeId", cubeId));
    }

    /** @param sdWaitSyncIds desktop ids */
    @Override
    public void queryShareDesktop(List<Long> sdWaitSyncIds, CubeCallback<QueryShareDeskeTop> shareDeskeTopCallback) {
        // The ids also travel as a JSON array; the answer is read into QueryShareDeskeTop and
        // handed straight to the caller's callback.
        request("shareDesktop.query", json("ids", sdWaitSyncIds), QueryShareDeskeTop.class, shareDeskeTopCallback);
    }

    @Override
    public void syncShareDesktop(CubeCallback<List<ShareDesktop>> listCubeCallback) {
        // Reuses the typed request with QueryShareDeskeTop and passes on only its desktop list; a
        // refusal passes through unchanged.
        request("shareDesktop.sync", null, QueryShareDeskeTop.class, new CubeCallback<QueryShareDeskeTop>() {
            @Override
            public void onSucceed(QueryShareDeskeTop data) {
                listCubeCallback.onSucceed(data.getSds());
            }

            @Override
            public void onFailed(CubeError error) {
                listCubeCallback.onFailed(error);
            }
        });
    }

    @Override
    public synchronized View getRemoteView() {
        // The method is synchronized, so two threads asking at once get the same SurfaceView; it
        // is made once and then kept.
        if (this.remoteView == null) {
            this.remoteView = new SurfaceView(this.engine.getContext());
        }
        return this.remoteView;
    }

    @Deprecated
    @Override
    public synchronized View getLocalView() {
        if (this.localView == null) {
            this.localView = new SurfaceView(this.engine.getContext());
        }
        return this.localView;
    }

    private void act(String action, String notice, JSONObject data) {
        request(action, data, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onShareDesktopFailed(error));
            } else {
                // The answer goes to the engine's onNotice rather than straight to this class's,
                // under the notice name, so it takes the same route as a notice from the server.
                this.engine.onNotice(notice, answer);
            }
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // Group notices come in before the type check, so only groups of type SHARE_DESKTOP go on,
        // and only created and destroyed become listener calls.
        if (action.startsWith("group.")) {
            ShareDesktop sd = fromJson(data.optJSONObject("group"), ShareDesktop.class);
            User op = operator(data);
            if (sd.type != GroupType.SHARE_DESKTOP) {
                return;
            }
            if (action.equals("group.created")) {
                fire(data, ShareDesktopExtListener.class, l -> l.onShareDesktopCreated(sd, op),
                        l -> l.onShareDesktopCreatedOther(sd, op));
            } else if (action.equals("group.destroyed")) {
                fire(data, ShareDesktopExtListener.class, l -> l.onShareDesktopDestroyed(sd, op),
                        l -> l.onShareDesktopDestroyedOther(sd, op));
            }
            return;
        }
        // Every shareDesktop notice is read into one model, so sd, user and from come from the
        // same fields whatever the action.
        AcceptOrRejectSdInviteNotifyData n = fromJson(data, AcceptOrRejectSdInviteNotifyData.class);
        ShareDesktop sd = n.getSd();
        User user = n.getUser();
        User from = n.getFrom();
        Class<ShareDesktopExtListener> ext = ShareDesktopExtListener.class;
        switch (action) {
            case "shareDesktop.joined":
                // Joining has no Other form: every listener gets the host and port, both read as
                // strings.
                fire(l -> l.onShareDesktopConnectShared(sd, data.optString("host"), data.optString("port")));
                break;
            case "shareDesktop.quited":
                fire(data, ext, l -> l.onShareDesktopQuited(sd, user), l -> l.onShareDesktopQuitedOther(sd, user));
                break;
            case "shareDesktop.applied":
                // An application also goes to every listener alike, with no split by device.
                fire(l -> l.onShareDesktopApplied(sd, user));
                break;
            case "shareDesktop.applyAccepted":
                // Compares from with the signed-in user: a match calls onShareDesktopApplyJoined
                // on every listener, and any other from goes through the device-aware fire with
                // the AcceptApplied callbacks.
                if (from.cubeId.equals(this.engine.getSession().user.cubeId)) {
                    fire(l -> l.onShareDesktopApplyJoined(sd, user, from));
                } else {
                    fire(data, ext, l -> l.onShareDesktopAcceptApplied(sd, user, from),
                            l -> l.onShareDesktopAcceptAppliedOther(sd, user, from));
                }
                break;
            case "shareDesktop.applyRejected":
                fire(data, ext, l -> l.onShareDesktopRejectApplied(sd, user, from),
                        l -> l.onShareDesktopRejectAppliedOther(sd, user, from));
                break;
            case "shareDesktop.invited":
                fire(data, ext, l -> l.onShareDesktopInvited(sd, user), l -> l.onShareDesktopInvitedOther(sd, user));
                break;
            case "shareDesktop.inviteAccepted":
                fire(data, ext, l -> l.onShareDesktopInviteJoined(sd, user, from),
                        l -> l.onShareDesktopInviteJoinedOther(sd, user, from));
                break;
            case "shareDesktop.inviteRejected":
                fire(data, ext, l -> l.onShareDesktopRejectInvited(sd, user, from),
                        l -> l.onShareDesktopRejectInvitedOther(sd, user, from));
                break;
            default:
                break;
        }
    }
}
