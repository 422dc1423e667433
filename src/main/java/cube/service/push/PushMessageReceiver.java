/*
 * Declares one callback, through which an implementer is handed each incoming PushMessage.
 */
package cube.service.push;

import cube.service.push.model.PushMessage;

public interface PushMessageReceiver {

    public void onMessageReceived(PushMessage message);
}
