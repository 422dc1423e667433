/*
 * Callbacks raised for call quality, frame rate, video open and close, speaker and camera changes,
 * recording progress and results, captured pictures and failures.
 */
package cube.service.media;

import cube.service.common.model.CubeError;

import java.io.File;

public interface MediaListener {

    void onMediaQuality(MediaQuality quality);

    /**
     * The frame-rate callbacks pass the reporting MediaService back, so one listener can tell
     * apart events from more than one service.
     */
    void onRemoteVideoFPS(MediaService service, int fps, int bitrate, int duration, int maxFrameRate);

    void onFrameRateWarning(MediaService service, int videoId, int fps, int videoWidth);

    void onFrameRateRecovering(MediaService service, int videoId, int fps, int videoWidth);

    void onVideoClose();

    void onVideoOpen();

    void onSpeakerChange(boolean enabled, boolean speakerEnabled);

    /**
     * Reports both the MediaRecordType and a separate integer record type.
     */
    void onCameraSwitched(MediaRecordType type, int recordType);

    void onRecordStarted(MediaRecordType type, long size);

    void onRecordStopped(MediaRecordType type, File file, int fileSize, long duration);

    void onRecordDiscarded(MediaRecordType type);

    void onRecordVolumeChange(MediaRecordType type, int volume);

    void onTakeCapturePicture(MediaRecordType type, File picture);

    void onMediaFailed(CubeError error);
}
