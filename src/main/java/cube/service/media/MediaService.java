/*
 * Media control contract covering codec queries, capture format, switches for video, audio and
 * speaker, camera switching, listener registration, quality queries, recording and picture
 * capture. Many voice clip, video clip and local video methods are marked deprecated and take
 * their own per-call listeners. The undeprecated recording calls take a MediaRecordType or an
 * integer record type and have no listener parameter. Record start, stop, discard, volume and
 * picture events are defined on MediaListener keyed by MediaRecordType, so they are received by
 * adding one with addMediaListener.
 */
package cube.service.media;

import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;

public interface MediaService {

    String getVideoCodec();

    String getAudioCodec();

    void changeCaptureFormat(int width, int height, int maxFrameRate);

    boolean isVideoEnabled();

    void setVideoEnabled(boolean enabled);

    boolean isAudioEnabled();

    void setAudioEnabled(boolean enabled);

    boolean isSpeakerEnabled();

    void setSpeakerEnabled(boolean enabled);

    @Deprecated
    boolean isLocalVideoClosed();

    void switchCamera();

    @Deprecated
    void openLocalVideo();

    @Deprecated
    void closeLocalVideo();

    /**
     * Both add and remove report a boolean outcome, unlike the instruction and message services,
     * whose listener methods return nothing.
     */
    boolean addMediaListener(MediaListener listener);

    boolean removeMediaListener(MediaListener listener);

    @Deprecated
    boolean startVoiceClipRecording(VoiceRecordListener listener);

    @Deprecated
    VoiceClipMessage stopVoiceClipRecording();

    @Deprecated
    void discardVoiceClipRecording();

    @Deprecated
    View getVideoClipView(int type);

    @Deprecated
    View getVideoClipView();

    @Deprecated
    boolean switchVideoClipCamera(int recordType);

    @Deprecated
    boolean setFlashMode(String mode);

    @Deprecated
    boolean startVideoClipRecording(VideoRecordListener listener);

    @Deprecated
    VideoClipMessage stopVideoClipRecording();

    @Deprecated
    boolean takePicture(TakePictureListener listener);

    @Deprecated
    void discardVideoClipRecording();

    @Deprecated
    MediaQuality getMediaQuality();

    /**
     * The deprecated overload returns a MediaQuality directly; this one delivers a
     * CubeMediaQuality through the callback.
     */
    void getMediaQuality(CubeCallback<CubeMediaQuality> cb);

    void switchRecordingCamera(int recordType);

    boolean startRecording(MediaRecordType type);

    void stopRecording();

    void discardRecording();

    View getVideoRecordingView(int recordType);

    View getVideoRecordingView();

    boolean takeCapturePicture(MediaRecordType type);
}
