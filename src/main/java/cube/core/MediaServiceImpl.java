/*
 * Holds at most one Camera, one MediaRecorder and one SurfaceView at a time and links them through
 * shared fields. The preview's surface callbacks open and close the camera. Every camera setting
 * (facing, capture format, video on or off) is applied by reopening the camera through openCamera.
 * A video recording borrows the open camera, so it needs a running preview, and finish locks the
 * camera back afterwards. An audio recording uses the microphone and reports its volume by polling
 * on the main thread. The deprecated clip methods run on the same record, finish and capture code
 * and add their own per-call listeners.
 */
package cube.core;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;
import cube.service.media.TakePictureListener;
import cube.service.media.VideoRecordListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media through Android's own APIs: the camera preview on a SurfaceView (Camera),
 * the microphone and the speakerphone (AudioManager), recordings into the resource folder's voice
 * and video folders (MediaRecorder) and pictures into its image folder. The media quality is graded
 * from the engine's round trip to the server. A camera is named by its facing
 * (Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT), which the int recordType of the
 * camera methods is; durations are in milliseconds.
 */
public class MediaServiceImpl extends ServiceBase<MediaListener> implements MediaService {

    /** Round trips up to these milliseconds grade PERFECT, GOOD and NORMAL; slower ones BAD. */
    private final static long[] GRADES = {100, 300, 1000};

    /**
     * Milliseconds between two volume reports of an audio recording.
     */
    private final static int VOLUME_PERIOD = 200;

    /**
     * Posts the volume polls to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The open camera, or null while there is no preview. */
    Camera camera;

    /**
     * The facing the next openCamera uses; front until a switch.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private boolean videoEnabled = true;

    /**
     * Capture size and frame rate from changeCaptureFormat; while width is 0, openCamera leaves
     * the camera's own preview settings alone.
     */
    private int width;

    private int height;

    private int frameRate;

    private SurfaceView preview;

    /** The preview's surface while it exists. */
    private SurfaceHolder surface;

    /** The running recording, or null. */
    MediaRecorder recorder;

    /**
     * Type of the running recording, kept for finish and for the volume reports.
     */
    private MediaRecordType recordType;

    private File recordFile;

    /**
     * SystemClock.elapsedRealtime() when the recording started, in milliseconds.
     */
    private long recordStart;

    /**
     * Length of the last finished recording, which the clip stop methods read right after finish.
     */
    private long recordDuration;

    /**
     * Listeners of a deprecated clip recording, set only while it runs; null for startRecording.
     */
    private VoiceRecordListener voiceListener;

    private VideoRecordListener videoListener;

    public MediaServiceImpl(EngineRoot engine) {
        super(engine);
    }

    @Override
    public boolean addMediaListener(MediaListener listener) {
        return addListener(listener);
    }

    @Override
    public boolean removeMediaListener(MediaListener listener) {
        return removeListener(listener);
    }

    @Override
    public String getVideoCodec() {
        return this.engine.getCubeConfig().videoCodec;
    }

    @Override
    public String getAudioCodec() {
        return this.engine.getCubeConfig().audioCodec;
    }

    // ---- camera ----

    /** The camera preview: it runs while its surface exists and video is enabled. */
    SurfaceView localView() {
        // Created once and reused; the camera opens only when the surface is created, so a view
        // never shown never opens it.
        if (this.preview == null) {
            this.preview = new SurfaceView(this.engine.getContext());
            this.preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surface = holder;
                    // The surface is stored first because openCamera returns at once without one.
                    openCamera();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    surface = null;
                    // The camera closes with the surface; showing the view again reopens it.
                    closeCamera();
                }
            });
        }
        return this.preview;
    }

    /** Opens the camera of the facing on the preview, anew, when there is a surface and video is on. */
    private void openCamera() {
        // Closing first means every call applies the current facing, size and frame rate afresh,
        // and a disabled video simply ends with the camera closed.
        closeCamera();
        if (this.surface == null || !this.videoEnabled) {
            return;
        }
        int id = cameraId(this.facing);
        try {
            if (id < 0) {
                throw new IOException("no camera of facing " + this.facing);
            }
            this.camera = Camera.open(id);
            if (this.width > 0) {
                Camera.Parameters p = this.camera.getParameters();
                p.setPreviewSize(this.width, this.height);
                p.setPreviewFrameRate(this.frameRate);
                this.camera.setParameters(p);
            }
            this.camera.setPreviewDisplay(this.surface);
            this.camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
            failed("Camera: " + e.getMessage(), null, null);
        }
    }

    private void closeCamera() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Returns the index of the first camera with that facing, or -1 when there is none; on a
     * device with only a back camera, CAMERA_FACING_FRONT gives -1.
     */
    private static int cameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** Turns the preview to the camera of that facing, opening it anew when it can run. */
    private void useCamera(int facing) {
        this.facing = facing;
        openCamera();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int maxFrameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = maxFrameRate;
        // Reopens the current camera so the new format applies at once if the preview is running.
        useCamera(this.facing);
    }

    @Override
    public boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
        // With video off this only closes the camera; with it on, the camera reopens if the
        // preview has a surface.
        openCamera();
        // Listeners hear the new setting even if the camera failed to open; that failure is
        // reported separately through onMediaFailed.
        fire(enabled ? MediaListener::onVideoOpen : MediaListener::onVideoClose);
    }

    @Override
    public boolean isLocalVideoClosed() {
        return !this.videoEnabled;
    }

    @Override
    public void openLocalVideo() {
        setVideoEnabled(true);
    }

    @Override
    public void closeLocalVideo() {
        setVideoEnabled(false);
    }

    /** Turns the call's camera between front and back. */
    @Override
    public void switchCamera() {
        // The toggle is computed from the stored facing, so it works even before any camera is
        // open.
        switchTo(MediaRecordType.RtcVideo, this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void switchRecordingCamera(int recordType) {
        switchTo(MediaRecordType.Video, recordType);
    }

    private void switchTo(MediaRecordType type, int facing) {
        useCamera(facing);
        // Fired after the reopen attempt, with the requested facing, whether or not the camera
        // opened.
        fire(l -> l.onCameraSwitched(type, facing));
    }

    @Override
    public View getVideoRecordingView(int recordType) {
        // Before the view's surface exists, this only stores the facing; the camera opens once the
        // surface is created.
        useCamera(recordType);
        return localView();
    }

    @Override
    public View getVideoRecordingView() {
        return localView();
    }

    // ---- audio ----

    private AudioManager audio() {
        return (AudioManager) this.engine.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean isAudioEnabled() {
        // This is AudioManager's device-wide microphone mute, not a setting of one call.
        return !audio().isMicrophoneMute();
    }

    /** Mutes or unmutes the microphone. */
    @Override
    public void setAudioEnabled(boolean enabled) {
        audio().setMicrophoneMute(!enabled);
    }

    @Override
    public boolean isSpeakerEnabled() {
        return audio().isSpeakerphoneOn();
    }

    /** Turns the speakerphone on or off; listeners hear the wish and what AudioManager then says. */
    @Override
    public void setSpeakerEnabled(boolean enabled) {
        audio().setSpeakerphoneOn(enabled);
        boolean on = audio().isSpeakerphoneOn();
        fire(l -> l.onSpeakerChange(enabled, on));
    }

    // ---- quality ----

    @Override
    @Deprecated
    public MediaQuality getMediaQuality() {
        // Grades the last measured round trip without a new ping.
        return new MediaQuality(grade());
    }

    /** Pings the server to measure the round trip anew, and grades it. */
    @Override
    public void getMediaQuality(CubeCallback<CubeMediaQuality> cb) {
        request("media.ping", null, (answer, error) -> {
            if (error != null) {
                cb.onFailed(error);
                return;
            }
            // Graded after the ping has answered; the callback hears the result first, then the
            // listeners.
            CubeMediaQuality quality = grade();
            cb.onSucceed(quality);
            fire(l -> l.onMediaQuality(new MediaQuality(quality)));
        });
    }

    /** The grade of the last round trip to the server; NORMAL before the first. */
    private CubeMediaQuality grade() {
        // A negative value means no round trip has been measured yet.
        long roundTrip = this.engine.getConnection().getRoundTrip();
        if (roundTrip < 0) {
            return CubeMediaQuality.NORMAL;
        }
        // i counts the limits the round trip exceeds: 250 ms passes 100 but not 300, so i is 1 and
        // parse(2) gives GOOD; 1500 ms passes all three, so parse(4) gives BAD.
        int i = 0;
        while (i < GRADES.length && roundTrip > GRADES[i]) {
            i++;
        }
        return CubeMediaQuality.parse(i + 1);
    }

    // ---- recording ----

    @Override
    public boolean startRecording(MediaRecordType type) {
        return record(type, null, null);
    }

    /** Starts recording into a new file of the voice or video folder; false when one runs or it fails. */
    private boolean record(MediaRecordType type, VoiceRecordListener voice, VideoRecordListener video) {
        // Only one recording runs at a time: a second start of any type returns false without
        // calling failed.
        if (this.recorder != null) {
            return false;
        }
        boolean withCamera = isVideo(type);
        // Named by the current time in milliseconds: an .mp4 in the video folder for video, an
        // .aac in the voice folder for audio.
        File file = new File(new File(this.engine.getResourceDir(), withCamera ? "video" : "voice"),
                System.currentTimeMillis() + (withCamera ? ".mp4" : ".aac"));
        MediaRecorder r = new MediaRecorder();
        try {
            // Throws IOException when the folder is missing, which the catch handles like any
            // other setup failure.
            file.createNewFile();
            if (withCamera) {
                if (this.camera == null) {
                    throw new IOException("no camera preview");
                }
                // Unlocked so MediaRecorder can take over the camera; finish locks it again.
                this.camera.unlock();
                r.setCamera(this.camera);
                // MediaRecorder needs the sources, then the output format, then the encoders, in
                // this order; the preview display is the surface the camera is already showing on.
                r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                r.setPreviewDisplay(this.surface.getSurface());
            } else {
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                // ADTS-framed AAC, matching the .aac file name.
                r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            r.setOutputFile(file.getAbsolutePath());
            // prepare and start throw on bad settings or a busy device; the catch then releases
            // the recorder and deletes the empty file.
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            r.release();
            file.delete();
            failed("Recording: " + e.getMessage(), voice, video);
            return false;
        }
        // The fields are set only after start succeeds, so a failed start leaves the service idle.
        this.recorder = r;
        this.recordType = type;
        this.recordFile = file;
        this.recordStart = SystemClock.elapsedRealtime();
        this.voiceListener = voice;
        this.videoListener = video;
        // The size passed is the file's length just after start.
        fire(l -> l.onRecordStarted(type, file.length()));
        if (voice != null) {
            voice.onVoiceRecordStart();
        }
        if (video != null) {
            video.onVideoRecordStart();
        }
        // Volume is polled only for audio recordings.
        if (!withCamera) {
            pollVolume(r);
        }
        return true;
    }

    /** Tells the volume of an audio recording every VOLUME_PERIOD while it runs. */
    private void pollVolume(MediaRecorder r) {
        this.handler.postDelayed(() -> {
            // This identity check ends the loop once this recorder is finished or replaced by a
            // newer one.
            if (this.recorder != r) {
                return;
            }
            int amplitude = r.getMaxAmplitude();
            // getMaxAmplitude gives the peak since its previous call, 0 to 32767; 20 times log10
            // turns it into a level, for example 60 for 1000 and about 90 at the top, and 0 when
            // silent.
            int volume = amplitude > 0 ? (int) (20 * Math.log10(amplitude)) : 0;
            fire(l -> l.onRecordVolumeChange(this.recordType, volume));
            if (this.voiceListener != null) {
                this.voiceListener.onVoiceVolumeChange(volume);
            }
            pollVolume(r);
        }, VOLUME_PERIOD);
    }

    /**
     * Ends the running recording: keeps its file (onRecordStopped) or deletes it
     * (onRecordDiscarded), and gives it; null when none runs or it recorded nothing.
     */
    private File finish(boolean keep) {
        MediaRecorder r = this.recorder;
        if (r == null) {
            return null;
        }
        VoiceRecordListener voice = this.voiceListener;
        VideoRecordListener video = this.videoListener;
        // The fields are cleared before stop, so pollVolume ends and a new recording can start
        // even if stop throws.
        this.recorder = null;
        this.voiceListener = null;
        this.videoListener = null;
        MediaRecordType type = this.recordType;
        File file = this.recordFile;
        // Measured whatever the outcome: a start at 10000 and a finish at 13500 give 3500 ms.
        long duration = SystemClock.elapsedRealtime() - this.recordStart;
        this.recordDuration = duration;
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no data was captured, for example
            // when stop follows start at once; that file is then unusable.
            r.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        r.release();
        if (isVideo(type) && this.camera != null) {
            // Takes the camera back from the recorder, undoing the unlock in record.
            this.camera.lock();
        }
        if (keep && recorded) {
            fire(l -> l.onRecordStopped(type, file, (int) file.length(), duration));
            return file;
        }
        // Reached when discarding, or when keeping a recording that captured nothing; the file is
        // deleted in both cases.
        file.delete();
        if (keep) {
            failed("Recording: nothing was recorded", voice, video);
            return null;
        }
        fire(l -> l.onRecordDiscarded(type));
        // A discard returns the deleted file, so the clip methods can tell that a recording was
        // running.
        return file;
    }

    private static boolean isVideo(MediaRecordType type) {
        return type == MediaRecordType.Video || type == MediaRecordType.RtcVideo;
    }

    @Override
    public void stopRecording() {
        finish(true);
    }

    @Override
    public void discardRecording() {
        finish(false);
    }

    private void failed(String desc, VoiceRecordListener voice, VideoRecordListener video) {
        // Every media failure reaches the listeners as error 500 with this description, then the
        // clip listener if one was given.
        CubeError error = error(500, desc);
        fire(l -> l.onMediaFailed(error));
        if (voice != null) {
            voice.onVoiceRecordFailed(error);
        }
        if (video != null) {
            video.onVideoRecordFailed(error);
        }
    }

    // ---- pictures ----

    @Override
    public boolean takeCapturePicture(MediaRecordType type) {
        return capture(type, null);
    }

    /** Takes a picture with the previewing camera into a JPEG of the image folder; false without one. */
    private boolean capture(MediaRecordType type, TakePictureListener listener) {
        // Read once so the picture callback uses the same camera even if the field changes
        // meanwhile.
        Camera c = this.camera;
        if (c == null) {
            return false;
        }
        // Only the JPEG callback is given; the shutter and raw callbacks are null. The camera
        // stops its preview to take the picture, so preview is restarted after the file is
        // written.
        c.takePicture(null, null, (data, cam) -> {
            File file = new File(new File(this.engine.getResourceDir(), "image"), System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                CubeError error = error(500, "Picture: " + e.getMessage());
                fire(l -> l.onMediaFailed(error));
                if (listener != null) {
                    listener.onPictureFailed(error);
                }
                return;
            }
            c.startPreview();
            fire(l -> l.onTakeCapturePicture(type, file));
            if (listener != null) {
                listener.onPictureTaken(file);
            }
        });
        return true;
    }

    // ---- the deprecated clip forms, on the same code ----

    @Override
    @Deprecated
    public boolean startVoiceClipRecording(VoiceRecordListener listener) {
        // Recorded as Audio, so the volume polling runs and also reaches the clip listener.
        return record(MediaRecordType.Audio, listener, null);
    }

    /** The recorded voice clip with its duration, or null when no recording runs. */
    @Override
    @Deprecated
    public VoiceClipMessage stopVoiceClipRecording() {
        // Read before finish, which clears it.
        VoiceRecordListener listener = this.voiceListener;
        File file = finish(true);
        if (file == null) {
            return null;
        }
        VoiceClipMessage message = new VoiceClipMessage(file);
        // finish has just set recordDuration; it is cast to int milliseconds.
        message.setDuration((int) this.recordDuration);
        if (listener != null) {
            listener.onVoiceRecordStop(file, message.getDuration());
        }
        return message;
    }

    @Override
    @Deprecated
    public void discardVoiceClipRecording() {
        VoiceRecordListener listener = this.voiceListener;
        // finish(false) returns null only when nothing is running, so the listener hears of a
        // discard only for a real recording.
        if (finish(false) != null && listener != null) {
            listener.onDiscardVoiceRecord();
        }
    }

    @Override
    @Deprecated
    public View getVideoClipView(int type) {
        return getVideoRecordingView(type);
    }

    @Override
    @Deprecated
    public View getVideoClipView() {
        return localView();
    }

    /** Turns to the camera of that facing; false when the device has none. */
    @Override
    @Deprecated
    public boolean switchVideoClipCamera(int recordType) {
        VideoRecordListener listener = this.videoListener;
        // The clip listener hears of the switch even when the device has no camera of that facing;
        // the return value is what tells the caller.
        switchRecordingCamera(recordType);
        if (listener != null) {
            listener.onSwitchCamera(recordType);
        }
        return cameraId(recordType) >= 0;
    }

    @Override
    @Deprecated
    public boolean setFlashMode(String mode) {
        // Works only with an open camera; mode is a Camera.Parameters flash mode string, passed on
        // unchanged.
        if (this.camera == null) {
            return false;
        }
        Camera.Parameters p = this.camera.getParameters();
        p.setFlashMode(mode);
        this.camera.setParameters(p);
        return true;
    }

    @Override
    @Deprecated
    public boolean startVideoClipRecording(VideoRecordListener listener) {
        return record(MediaRecordType.Video, null, listener);
    }

    /** The recorded video clip with its duration, or null when no recording runs. */
    @Override
    @Deprecated
    public VideoClipMessage stopVideoClipRecording() {
        VideoRecordListener listener = this.videoListener;
        File file = finish(true);
        if (file == null) {
            return null;
        }
        VideoClipMessage message = new VideoClipMessage(file);
        message.setDuration((int) this.recordDuration);
        if (listener != null) {
            listener.onVideoRecordStop(file, message.getDuration());
        }
        return message;
    }

    @Override
    @Deprecated
    public void discardVideoClipRecording() {
        VideoRecordListener listener = this.videoListener;
        if (finish(false) != null && listener != null) {
            listener.onDiscardVideoRecord();
        }
    }

    @Override
    @Deprecated
    public boolean takePicture(TakePictureListener listener) {
        // The picture is reported as a Video picture, taken by whichever camera is previewing.
        return capture(MediaRecordType.Video, listener);
    }
}
