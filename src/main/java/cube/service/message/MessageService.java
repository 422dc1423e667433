/*
 * Message operations contract: listener registration, sending and resending, sending history items
 * to recipients, recall, cancel, delete, save, accept, history query, JSON parsing, pause, resume
 * and sync.
 */
package cube.service.message;

import cube.service.common.CubeCallback;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.MessageEntity;

import java.util.List;

public interface MessageService {

    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);

    void sendMessage(MessageEntity message);

    /**
     * Most operations on an existing message identify it by its long serial number rather than by
     * the entity.
     */
    void reSendMessage(long sn);

    void sendHistoryMessage(List<String> to, List<Long> histories);

    void recallMessage(long sn);

    void cancelMessage(long sn);

    void deleteMessage(long sn);

    boolean saveMessage(MessageEntity message);

    boolean acceptMessage(long sn, MessageOperate operate);

    /**
     * History is selected by session, a serial range, a type and a count, and the result returns
     * through the callback.
     */
    void queryHistoryMessage(String session, long beginSN, long endSN, int type, int count, CubeCallback<HistoryMessageQuery> cb);

    MessageEntity parseMessage(String json);

    void pauseMessage(long sn);

    void resumeMessage(long sn);

    void syncMessages();
}
