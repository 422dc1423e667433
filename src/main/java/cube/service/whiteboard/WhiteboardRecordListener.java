/*
 * Callbacks for whiteboard recording: the start timestamp, then the resulting clip message on
 * stop.
 */
package cube.service.whiteboard;

import cube.service.message.model.WhiteboardClipMessage;

public interface WhiteboardRecordListener {

    void onStarted(long timestamp);

    void onStopped(WhiteboardClipMessage clip);
}
