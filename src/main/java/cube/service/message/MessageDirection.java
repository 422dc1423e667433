/*
 * Whether a message was sent or received, with None for neither.
 */
package cube.service.message;

/**
 * 消息方向。
 */
public enum MessageDirection {
    None,
    Sent,
    Received
}
