/*
 * Per-call callbacks for video clip recording: start, stop with the file and duration, discard,
 * camera switch and failure.
 */
package cube.service.media;

import cube.service.common.model.CubeError;

import java.io.File;

public interface VideoRecordListener {

    void onVideoRecordStart();

    void onVideoRecordStop(File videoFile, int duration);

    void onDiscardVideoRecord();

    void onSwitchCamera(int recordType);

    void onVideoRecordFailed(CubeError error);
}
