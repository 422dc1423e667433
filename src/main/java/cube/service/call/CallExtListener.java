package cube.service.call;

import cube.service.call.model.CallSession;
import cube.service.user.model.User;

/**
 * Extended call listener.
 */
public interface CallExtListener extends CallListener {

    /**
     * 对方发起呼叫邀请。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallOther(CallSession session, User operator);

    /**
     * 其他人或设备呼叫已接通。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    public void onCallConnectedOther(CallSession session, User operator);

    /**
     * 其他人或设备呼叫已结束。
     *
     * @param session  呼叫会话。
     * @param operator 操作人。
     */
    @Override
    public void onCallEndedOther(CallSession session, User operator);

}
