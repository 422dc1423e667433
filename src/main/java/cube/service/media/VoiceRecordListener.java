/*
 * Per-call callbacks for voice clip recording: start, stop with the clip file and duration,
 * discard, volume in decibels and failure.
 */
package cube.service.media;

import cube.service.common.model.CubeError;

import java.io.File;

public interface VoiceRecordListener {

    void onVoiceRecordStart();

    void onVoiceRecordStop(File voiceClip, int duration);

    void onDiscardVoiceRecord();

    void onVoiceVolumeChange(int decibel);

    void onVoiceRecordFailed(CubeError error);
}
