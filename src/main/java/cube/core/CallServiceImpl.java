/*
 * Call signalling rides on the ServiceBase request and notice helpers, and the session holds at
 * most one current call. An outgoing call is made current by begin, announced through onCall, and
 * then sent as "call.invite"; the server's answer fires either progress or failure. Incoming
 * notices reach onNotice: an invite makes a new current call and replies "call.ringing", while
 * ringing, answer, cancel and bye notices change the current call only when it is with the same
 * peer. Outcomes that another device of the same user produced are reported through
 * CallExtListener variants and end the call here. end clears the session's call only when it is
 * still the one being ended.
 */
package cube.core;

import android.view.View;
import android.widget.FrameLayout;

import cube.service.call.CallAction;
import cube.service.call.CallExtListener;
import cube.service.call.CallListener;
import cube.service.call.CallService;
import cube.service.call.CallState;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeSession;
import cube.service.user.model.User;

import org.json.JSONObject;

/**
 * One-to-one calls: the server carries the signalling (invite, ringing, answer, cancel, bye)
 * between the two users' devices; the media stream between them is a device and is not carried.
 * The session's current call and its callSessions follow each step.
 */
public class CallServiceImpl extends ServiceBase<CallListener> implements CallService {

    /**
     * Created on first request and then reused for every later getRemoteView call.
     */
    private View remoteView;

    public CallServiceImpl(EngineRoot engine) {
        super(engine, "call");
    }

    @Override
    public void addCallListener(CallListener listener) {
        addListener(listener);
    }

    @Override
    public void removeCallListener(CallListener listener) {
        removeListener(listener);
    }

    @Override
    public boolean makeCall(String peerCubeId, boolean enableAudio) {
        // Any current call, with any peer, blocks a new one, so this device runs only one call at
        // a time.
        if (this.engine.getSession().call != null) {
            return false;
        }
        // The call is made current before the invite goes out, so that ringing and answer notices
        // can find it through current(peer).
        CallSession call = begin(peerCubeId, true);
        call.enableAudio = enableAudio;
        // Audio comes from the caller's argument, while video follows the media service's current
        // setting.
        call.enableVideo = this.engine.getMediaService().isVideoEnabled();
        User self = this.engine.getSession().user;
        // onCall fires before the server has accepted the invite. If the server later refuses, the
        // call is ended and onCallFailed follows.
        fire(l -> l.onCall(call, self));
        request("call.invite", json("peer", peerCubeId, "enableAudio", enableAudio, "enableVideo", call.enableVideo),
                (answer, error) -> {
                    if (error != null) {
                        // Ending the call clears the session's call, so a fresh makeCall is
                        // allowed after a failed invite.
                        end(call);
                        fire(l -> l.onCallFailed(call, error, self));
                    } else {
                        fire(l -> l.onCallProgress(call, self));
                    }
                });
        return true;
    }

    @Override
    public boolean answerCall(String peerCubeId) {
        CallSession call = current(peerCubeId);
        // Only the callee side of the current call with this peer can answer, and only before it
        // is connected. A caller answering its own outgoing call gets false.
        if (call == null || call.caller || call.callState == CallState.InCall) {
            return false;
        }
        User self = this.engine.getSession().user;
        // The call becomes InCall only once the server accepts the answer. The true returned here
        // means only that the request was sent.
        request("call.answer", json("peer", peerCubeId), (answer, error) -> {
            if (error != null) {
                end(call);
                fire(l -> l.onCallFailed(call, error, self));
            } else {
                connected(call);
                fire(l -> l.onCallConnected(call, self));
            }
        });
        return true;
    }

    /** Cancels a call not yet answered, or says bye to a connected one. */
    @Override
    public boolean terminateCall(String peerCubeId) {
        CallSession call = current(peerCubeId);
        if (call == null) {
            return false;
        }
        // A connected call is closed with BYE; an invited or ringing one is closed with CANCEL.
        // The chosen action's name then forms the request action.
        call.action = call.callState == CallState.InCall ? CallAction.BYE : CallAction.CANCEL;
        User self = this.engine.getSession().user;
        request("call." + call.action.getAction(), json("peer", peerCubeId), (answer, error) -> {
            // The call ends locally and onCallEnded fires whether the server answered or failed,
            // so terminating always frees the session's call.
            end(call);
            fire(l -> l.onCallEnded(call, self));
        });
        return true;
    }

    /** The local camera preview, which the media service runs. */
    @Override
    public View getLocalView() {
        // The same camera preview serves calls and conferences.
        return ((MediaServiceImpl) this.engine.getMediaService()).localView();
    }

    /** The view where the peer's picture would go. */
    @Override
    public View getRemoteView() {
        if (this.remoteView == null) {
            // Built lazily with the engine's context.
            this.remoteView = new FrameLayout(this.engine.getContext());
        }
        return this.remoteView;
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        User op = operator(data);
        String caller = data.optString("caller");
        // The peer is the other party as seen from this device. With caller alice and callee bob,
        // bob's device takes peer "alice" and alice's device takes "bob".
        String peer = caller.equals(this.engine.getSession().user.cubeId) ? data.optString("callee") : caller;
        if (action.equals("call.invite")) {
            // An invite sent from another device of the same user does not become a current call
            // here. A detached CallSession marked as caller goes to listeners, through the ext
            // form when available.
            if (isOtherDevice(data)) {
                CallSession other = new CallSession(peer);
                other.caller = true;
                other.callState = CallState.Invited;
                fire(data, CallExtListener.class, l -> l.onCall(other, op), l -> l.onCallOther(other, op));
                return;
            }
            // An incoming invite replaces any current call, because begin overwrites session.call
            // without checking.
            CallSession call = begin(peer, false);
            call.enableAudio = data.optBoolean("enableAudio");
            call.enableVideo = data.optBoolean("enableVideo");
            // The ringing reply is sent with no callback, so its answer is ignored.
            request("call.ringing", json("peer", peer), null);
            fire(l -> l.onNewCall(call, op));
            return;
        }
        CallSession call = current(peer);
        // Notices about a peer other than the current call's are dropped.
        if (call == null) {
            return;
        }
        boolean byOtherDevice = isOtherDevice(data);
        switch (action) {
            case "call.ringing":
                call.callState = CallState.Ringing;
                fire(l -> l.onCallRinging(call, op));
                break;
            case "call.answer":
                // When another device of this user answers, the call ends on this device with
                // ANSWER_BY_OTHER instead of connecting.
                if (byOtherDevice) {
                    call.action = CallAction.ANSWER_BY_OTHER;
                    end(call);
                    fire(data, CallExtListener.class, l -> l.onCallEndedOther(call, op),
                            l -> l.onCallConnectedOther(call, op));
                } else {
                    connected(call);
                    fire(l -> l.onCallConnected(call, op));
                }
                break;
            case "call.cancel":
            case "call.bye":
                // substring(5) strips "call.", so "call.bye" parses as "bye" and "call.cancel" as
                // "cancel".
                call.action = byOtherDevice ? CallAction.CANCEL_BY_OTHER : CallAction.parse(action.substring(5));
                end(call);
                fire(byOtherDevice ? l -> l.onCallEndedOther(call, op) : l -> l.onCallEnded(call, op));
                break;
            default:
                break;
        }
    }

    /** A new current call with the peer, invited. */
    private CallSession begin(String peer, boolean caller) {
        CubeSession session = this.engine.getSession();
        CallSession call = new CallSession(peer);
        call.caller = caller;
        call.callState = CallState.Invited;
        session.call = call;
        // callSessions keeps the call by peer even after end clears the current call; a later call
        // with the same peer replaces that entry.
        session.callSessions.put(peer, call);
        return call;
    }

    /** The current call when it is with the peer, or null. */
    private CallSession current(String peer) {
        CallSession call = this.engine.getSession().call;
        return call != null && call.callPeer.equals(peer) ? call : null;
    }

    private static void connected(CallSession call) {
        call.callState = CallState.InCall;
        // startTime is stamped at connection, not at invite.
        call.startTime = System.currentTimeMillis();
    }

    private void end(CallSession call) {
        call.callState = CallState.End;
        // The identity check stops the ending of an older call from clearing a newer current one.
        if (this.engine.getSession().call == call) {
            this.engine.getSession().clearCall();
        }
    }
}
