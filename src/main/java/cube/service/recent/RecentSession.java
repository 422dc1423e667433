/*
 * A recent-session record summarises the newest message of one conversation. The message
 * constructor reads a MessageEntity and copies flattened fields from it. It keeps the whole
 * message as text in messageJson, and getMessageEntity parses that text back through the engine's
 * message service. Equality and hashing use sessionId alone, so a hash set or map holds at most
 * one record per conversation.
 */
package cube.service.recent;

import android.support.annotation.NonNull;

import cube.service.CubeEngine;
import cube.service.message.MessageDirection;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.TextMessage;

/**
 * 最近会话记录。
 */
public class RecentSession {

    /**
     * 会话 ID 。
     */
    @NonNull
    public String sessionId;

    /**
     * 会话名称。
     */
    public String displayName;

    /**
     * 最新消息内容。内容为文字时填写此字段。
     */
    public String content;

    /**
     * 最新消息类型。
     */
    public String messageType;

    /**
     * JSON 格式消息内容。
     */
    public String messageJson;

    /**
     * 消息状态。
     */
    public int messageStatus;

    /**
     * 未读消息计数。
     */
    public int unreadCount;

    /**
     * 会话类型。 {@link SessionType#type}
     */
    public int sessionType;

    /**
     * 最新消息序列号。
     */
    public long messageSN;

    /**
     * 会话时间戳，也是最新消息的时间戳。
     */
    public long time;

    /**
     * Left at 0 by both constructors; RecentSessionService.setRecentSessionTop takes a value of
     * the same name.
     */
    public long topTime;

    public String extension;

    /**
     * Leaves sessionId null, so it must be assigned before equals or hashCode is called on this
     * record.
     */
    public RecentSession() {}

    public RecentSession(MessageEntity message, SessionType sessionType) {
        // Group messages use the group id; for one-to-one messages the other party is chosen: a
        // Sent message takes the receiver's cube id, any other direction takes the sender's.
        this.sessionId = message.isGroupMessage() ? message.getGroupId()
                : (message.getDirection() == MessageDirection.Sent ? message.getReceiver().getCubeId() : message.getSender().getCubeId());

        this.displayName = message.isGroupMessage() ? message.getGroup().displayName
                : (message.getDirection() == MessageDirection.Sent ? message.getReceiver().getDisplayName() : message.getSender().getDisplayName());

        // Only a TextMessage fills content; every other message type leaves it null and relies on
        // messageJson.
        this.content = message instanceof TextMessage ? ((TextMessage) message).getContent() : null;
        this.messageType = message.getType().type;
        // getMessageEntity later parses this string, so it only works if toString yields text the
        // message service can parse.
        this.messageJson = message.toString();
        this.messageStatus = message.getStatus().status;
        // unreadCount, topTime and extension are not set here and stay 0 or null.
        this.sessionType = sessionType.type;

        this.messageSN = message.getSerialNumber();
        this.time = message.getTimestamp();
    }

    public MessageEntity getMessageEntity() {
        // Needs CubeEngine to be initialised with a message service; each call parses again rather
        // than caching.
        return CubeEngine.getInstance().getMessageService().parseMessage(this.messageJson);
    }

    @Override
    public String toString() {
        return "RecentSession{" +
                "sessionId='" + sessionId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", content='" + content + '\'' +
                ", messageType='" + messageType + '\'' +
                ", messageJson='" + messageJson + '\'' +
                ", messageStatus=" + messageStatus +
                ", unreadCount=" + unreadCount +
                ", sessionType=" + sessionType +
                ", messageSN=" + messageSN +
                ", time=" + time +
                ", topTime=" + topTime +
                ", extension='" + extension + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecentSession that = (RecentSession) o;
        // Compares ids only, so two records for the same conversation with different contents are
        // equal.
        return sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
