/*
 * Tests a signed-in user's media service against Robolectric shadows: speakerphone, camera
 * switching, voice and media recording, pictures, video and microphone toggles, and quality
 * grading. The service is cast to MediaServiceImpl so tests can reach its camera, recorder and
 * local view. Camera work needs the preview, which starts once surfaceCreated gives it a surface.
 * Recording tests move time forward with the shadow clock and looper.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cube.service.common.CubeCallback;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.TakePictureListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.model.VoiceClipMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class MediaServiceTest extends CubeTestBase {

    private MediaServiceImpl media;

    private final Recorder r = new Recorder();

    @Before
    public void start() {
        this.media = (MediaServiceImpl) signedIn("alice").getMediaService();
        // addMediaListener returns true once the listener is added.
        assertTrue(this.media.addMediaListener(this.r.of(MediaListener.class)));
    }

    /** The device gets a back camera (0) and a front one (1), and the view's surface is made. */
    static void surfaceCreated(SurfaceView view) {
        // The loop index is both the camera id and its facing, so id 0 faces back and id 1 faces
        // front, matching Camera.CameraInfo's constants.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Calling every registered callback stands in for the system creating the surface, which
        // starts the preview.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
        }
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void speakerFollowsAudioManager() {
        // The speaker state is set on the system AudioManager, and the second onSpeakerChange
        // argument is the new state.
        this.media.setSpeakerEnabled(true);
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(true, this.r.await("onSpeakerChange")[1]);
        this.media.setSpeakerEnabled(false);
        assertFalse(this.media.isSpeakerEnabled());
        assertEquals(false, this.r.await("onSpeakerChange")[1]);
    }

    @Test
    public void switchCameraTurnsThePreview() {
        surfaceCreated(this.media.localView());
        // The preview opens the front camera first; switching moves it to the back one and reports
        // that.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        this.media.switchCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, this.r.await("onCameraSwitched")[1]);
        // Id 7 names no camera and is refused, while id 0 works and leaves the preview running.
        assertFalse(this.media.switchVideoClipCamera(7));
        assertTrue(this.media.switchVideoClipCamera(0));
        assertTrue(shadowOf(this.media.camera).isPreviewing());
    }

    @Test
    public void voiceClipIsRecordedIntoTheVoiceFolder() {
        Recorder clip = new Recorder();
        assertTrue(this.media.startVoiceClipRecording(clip.of(VoiceRecordListener.class)));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(this.media.recorder).getState());
        // Moving the shadow clock on by 2 s gives 2000 ms. The message, the clip listener (as an
        // int) and the media listener (as a long at index 3) all carry it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        VoiceClipMessage message = this.media.stopVoiceClipRecording();
        assertEquals("voice", message.getFile().getParentFile().getName());
        assertEquals(2000, message.getDuration());
        assertEquals(2000, clip.await("onVoiceRecordStop")[1]);
        assertEquals(2000L, this.r.await("onRecordStopped")[3]);
    }

    @Test
    public void discardedRecordingLeavesNoFile() {
        assertTrue(this.media.startRecording(MediaRecordType.Audio));
        // The output file exists as soon as recording starts, and discarding removes it.
        File file = new File(shadowOf(this.media.recorder).getOutputPath());
        assertTrue(file.exists());
        this.media.discardRecording();
        assertFalse(file.exists());
        this.r.await("onRecordDiscarded");
    }

    @Test
    public void stopWithNoRecordingGivesNull() {
        // With nothing recording, stop returns null and raises no event.
        assertNull(this.media.stopVoiceClipRecording());
        this.media.stopRecording();
        assertFalse(this.r.heard("onRecordStopped"));
    }

    @Test
    public void oneRecordingAtATimeTellsItsVolume() {
        assertTrue(this.media.startRecording(MediaRecordType.Audio));
        // A second start while one recording runs is refused.
        assertFalse(this.media.startRecording(MediaRecordType.Audio));
        // Idling the main looper for 200 ms lets the volume report run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MediaRecordType.Audio, this.r.await("onRecordVolumeChange")[0]);
    }

    @Test
    public void videoRecordingAndPicturesNeedThePreview() {
        Recorder picture = new Recorder();
        // Without a preview, video recording fails with onMediaFailed, and taking a picture is
        // refused.
        assertFalse(this.media.startRecording(MediaRecordType.Video));
        this.r.await("onMediaFailed");
        assertFalse(this.media.takePicture(picture.of(TakePictureListener.class)));
        surfaceCreated(this.media.localView());
        assertTrue(this.media.takePicture(picture.of(TakePictureListener.class)));
        // Pictures go into a folder named image.
        assertEquals("image", ((File) picture.await("onPictureTaken")[0]).getParentFile().getName());
        assertTrue(this.media.startRecording(MediaRecordType.Video));
        // Video recording uses the preview's camera.
        assertEquals(this.media.camera, shadowOf(this.media.recorder).getCamera());
    }

    @Test
    public void videoAndMicrophoneTurnOffAndOn() {
        surfaceCreated(this.media.localView());
        // The format is applied to the running preview at 320 by 240.
        this.media.changeCaptureFormat(320, 240, 15);
        assertEquals(320, this.media.camera.getParameters().getPreviewSize().width);
        this.media.closeLocalVideo();
        this.r.await("onVideoClose");
        // Closing releases the camera; enabling video opens it again, still at 15 frames per
        // second.
        assertNull(this.media.camera);
        this.media.setVideoEnabled(true);
        this.r.await("onVideoOpen");
        assertEquals(15, this.media.camera.getParameters().getPreviewFrameRate());
        this.media.setAudioEnabled(false);
        // Disabling audio mutes the microphone.
        assertTrue(audio().isMicrophoneMute());
    }

    @Test
    public void qualityIsGradedFromTheRoundTrip() {
        // The ping handler sleeps 1100 ms, so the round trip takes more than 1.1 s.
        this.server.on("media.ping", (c, d) -> {
            try {
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        Recorder q = new Recorder();
        this.media.getMediaQuality(q.of(CubeCallback.class));
        // That delay grades as BAD, and the callback, the listener and the synchronous getter all
        // report it.
        assertEquals(CubeMediaQuality.BAD, q.await("onSucceed")[0]);
        assertEquals(CubeMediaQuality.BAD, ((MediaQuality) this.r.await("onMediaQuality")[0]).quality);
        assertEquals(CubeMediaQuality.BAD, this.media.getMediaQuality().quality);
    }
}
