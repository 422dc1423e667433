/*
 * Recent sessions can be listed, added, deleted and pinned with a top time through this interface,
 * and listeners register here for changes. Unread counts can also be read for all sessions or for
 * one session, and cleared per session and message type.
 */
package cube.service.recent;

import cube.service.common.CubeCallback;

import java.util.List;

public interface RecentSessionService {

    public void addRecentSessionListener(RecentSessionListener listener);

    public void removeRecentSessionListener(RecentSessionListener listener);

    public List<RecentSession> queryRecentSessions();

    /**
     * Asynchronous form of the query; the list arrives through the callback instead of a return
     * value.
     */
    public void queryRecentSessions(CubeCallback<List<RecentSession>> callback);

    public void addRecentSession(RecentSession session);

    public void deleteRecentSession(RecentSession session);

    public void setRecentSessionTop(RecentSession session, long topTime);

    /**
     * 获取所有会话消息未读计数。
     */
    public int getAllUnreadCount();

    /**
     * 获取一条或一个会话的消息未读计数。
     */
    public int getUnreadCount(String sessionId);

    /**
     * 清空一条或一个会话的消息未读计数。
     */
    public void clearUnreadCount(String sessionId, String messageType);
}
