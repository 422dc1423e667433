/*
 * Kinds of media recording: real-time audio or video, and plain audio or video.
 */
package cube.service.media;

public enum MediaRecordType {
    RtcAudio,
    RtcVideo,
    Audio,
    Video
}
