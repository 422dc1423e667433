/*
 * Callbacks for whiteboard playback: prepared, started with a duration, paused and stopped.
 */
package cube.service.whiteboard;

public interface WhiteboardPlayListener {

    void onPrepared();

    void onStarted(long duration);

    void onPaused();

    void onStopped();
}
