/*
 * Callbacks for a message's lifecycle: sending, upload and download progress and completion,
 * recall, receipt, cancel, pause and resume. They also cover the begin, batch and end steps of a
 * sync, and failures tied to a message.
 */
package cube.service.message;

import cube.service.common.model.CubeError;
import cube.service.message.model.MessageEntity;

import java.util.HashMap;
import java.util.List;

public interface MessageListener {

    void onMessageSent(MessageEntity message);

    /**
     * Progress comes as the amount so far against a total, so a ratio such as 512 of 2048 gives a
     * quarter done.
     */
    void onMessageUploading(MessageEntity message, long sent, long total);

    void onMessageUploadCompleted(MessageEntity message);

    void onMessageDownloading(MessageEntity message, long downloaded, long total);

    void onMessageDownloadCompleted(MessageEntity message);

    void onMessageRecalled(MessageEntity message);

    void onMessageReceived(MessageEntity message);

    void onMessageCanceled(MessageEntity message);

    void onMessagePaused(MessageEntity message);

    void onMessageResumed(MessageEntity message);

    void onMessageSyncBegin();

    /**
     * Synced messages arrive grouped in a map from a string key to a list of messages.
     */
    void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages);

    void onMessageSyncEnd();

    void onMessageFailed(MessageEntity message, CubeError error);
}
