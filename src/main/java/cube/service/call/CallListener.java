package cube.service.call;

import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;

/**
 * Receives call lifecycle events, each with the call session and the operating user.
 * onCallEndedOther covers ends by the peer or on another device, and CallExtListener adds further
 * events from other devices.
 */
public interface CallListener {

    /**
     * 有一个呼叫。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCall(CallSession session, User operator);

    /**
     * 有一个新的呼叫邀请，用户可以选择应答或拒绝。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onNewCall(CallSession session, User operator);

    /**
     * 呼叫正在进行中。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallProgress(CallSession session, User operator);

    /**
     * 呼叫正在振铃中。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallRinging(CallSession session, User operator);

    /**
     * 呼叫已接通。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallConnected(CallSession session, User operator);

    /**
     * 当前呼叫已结束。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallEnded(CallSession session, User operator);

    /**
     * 对方、或其他设备呼叫已结束。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallEndedOther(CallSession session, User operator);

    /**
     * 呼叫失败。
     *
     * @param session  呼叫会话。
     * @param error    错误码。
     * @param operator 操作人。
     */
    public void onCallFailed(CallSession session, CubeError error, User operator);

}
