/*
 * Holds the changeable state of one login session as public fields: engine and user state, call
 * and conference sessions keyed by string, the current call and conference, and the user. A
 * session counts as calling when either the current call or the current conference is set.
 */
package cube.service.common.model;

import cube.service.call.model.CallSession;
import cube.service.common.CubeState;
import cube.service.conference.model.ConferenceSession;
import cube.service.user.UserState;
import cube.service.user.model.User;

import java.util.HashMap;

/**
 * CubeSession 用于标示和记录每次登陆 Cube 服务创建的会话字段。
 */
public class CubeSession {

    public CubeState state = CubeState.STOP;

    public UserState userState = UserState.None;

    // 通话会话
    public HashMap<String, CallSession> callSessions = new HashMap<>();

    // 当前通话会话，如果值为 null 表示没有正在进行的呼叫
    public CallSession call;

    // 会议会话
    public HashMap<String, ConferenceSession> conferences = new HashMap<>();

    // 当前会议会话
    public ConferenceSession conference;

    // 用户
    public User user;

    public CubeSession() {

    }


    /**
     * 返回当前是否处于通话状态。
     *
     * @return
     */
    public boolean isCalling() {
        // True during a conference even with no one-to-one call, because either field being set is
        // enough.
        return null != this.call || null != this.conference;
    }

    /**
     * 清空当前通话。
     */
    public void clearCall() {
        // Only clears the current pointer; any entry for this call in callSessions stays.
        this.call = null;
    }

    /**
     * 清空当前会议通话。
     */
    public void clearConference() {
        this.conference = null;
    }

    /**
     * 设置当前会议会话。
     *
     * @param session
     */
    public void setConferenceSession(ConferenceSession session) {
        this.conference = session;
    }

    /**
     * 获取当前用户信息。
     *
     * @return
     */
    public User getUser() {
        return this.user;
    }

    /**
     * 当前是否处于会议状态。
     *
     * @return
     */
    public boolean isConference() {
        return (null != this.conference);
    }
}
