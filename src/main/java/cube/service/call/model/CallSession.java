/*
 * Holds one one-to-one call: the peer, its call state and action, which media are on, which side
 * placed the call, and when it started.
 */
package cube.service.call.model;

import cube.service.call.CallAction;
import cube.service.call.CallState;

/**
 * 一对一通话会话。
 */
public class CallSession {

    public String callPeer;

    public CallState callState = CallState.None;

    public CallAction action;

    public boolean enableAudio;

    public boolean enableVideo;

    /** 是否由本端呼出。 */
    public boolean caller;

    public long startTime;

    /**
     * Only the peer is set here; callState starts at None.
     */
    public CallSession(String callPeer) {
        this.callPeer = callPeer;
    }

    @Override
    public String toString() {
        return "CallSession{callPeer='" + callPeer + "', callState=" + callState + ", action=" + action
                + ", caller=" + caller + '}';
    }
}
