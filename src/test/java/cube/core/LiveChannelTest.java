/*
 * Tests a signed-in user's live channels: creating and querying them, publishing to a push URL,
 * deleting, refusing unknown URLs, and the player view and camera switch. Channel events arrive on
 * recorder r, and each publish also takes its own LiveListener recorder. A query reports its
 * channel through the same onCreateLiveChannel event as a create, so each await on it takes one
 * call's answer in turn.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.VideoView;

import cube.service.common.model.CubeError;
import cube.service.live.LiveChannelListener;
import cube.service.live.LiveChannelService;
import cube.service.live.LiveListener;
import cube.service.live.model.LiveChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class LiveChannelTest extends CubeTestBase {

    private LiveChannelService live;

    private final Recorder r = new Recorder();

    @Before
    public void signIn() {
        live = signedIn("alice").getLiveChannelService();
        live.addLiveChannelListener(r.of(LiveChannelListener.class));
    }

    /**
     * The end-date argument comes back unchanged from later queries.
     */
    private LiveChannel create(String name) {
        live.createLiveChannel(name, "2030-01-01");
        return (LiveChannel) r.await("onCreateLiveChannel")[0];
    }

    @Test
    public void createsChannelsAndQueriesEachBack() {
        LiveChannel one = create("one");
        LiveChannel two = create("two");
        // The pull URL is built from the test server's port and the channel id.
        assertEquals("rtmp://127.0.0.1:" + server.getPort() + "/live/" + two.id, two.pullUrl);
        // Each channel is queried back by id and must keep its own name.
        for (LiveChannel c : new LiveChannel[] {one, two}) {
            live.queryLiveChannel(c.id);
            LiveChannel queried = (LiveChannel) r.await("onCreateLiveChannel")[0];
            assertEquals(c.name, queried.name);
            assertEquals("2030-01-01", queried.endDate);
        }
    }

    @Test
    public void publishesAndStops() {
        // A second channel is made first, so the push URL has to pick the right one out of two.
        create("other");
        LiveChannel channel = create("show");
        Recorder p = new Recorder();
        // The publish listener hears the preview start before streaming starts, and the channel
        // listener then reports the push URL.
        assertTrue(live.startPublishLive(channel.pushUrl, p.of(LiveListener.class)));
        p.await("onPreviewStarted");
        p.await("onStarted");
        assertEquals(channel.pushUrl, r.await("onStartPublishLive")[0]);
        live.queryLiveChannel(channel.id);
        // The queried channel's live flag is set while publishing and cleared after stop.
        assertTrue(((LiveChannel) r.await("onCreateLiveChannel")[0]).live);
        assertTrue(live.stopPublishLive(channel.pushUrl));
        p.await("onStopped");
        assertEquals(channel.pushUrl, r.await("onStopPublishLive")[0]);
        live.queryLiveChannel(channel.id);
        assertFalse(((LiveChannel) r.await("onCreateLiveChannel")[0]).live);
    }

    @Test
    public void deletedChannelIsNotFound() {
        LiveChannel channel = create("gone");
        live.deleteLiveChannel(channel.id);
        assertEquals(channel.id, r.await("onDeleteLiveChannel")[0]);
        live.queryLiveChannel(channel.id);
        // A query after delete fails with 404.
        assertEquals(404, ((CubeError) r.await("onLiveChannelFailed")[0]).code);
    }

    @Test
    public void unknownPushUrlIsRefused() {
        Recorder p = new Recorder();
        // An unknown push URL fails at once, returning false and reporting 404 to the listener;
        // stopping it also returns false.
        assertFalse(live.startPublishLive("rtmp://127.0.0.1:1/live/none", p.of(LiveListener.class)));
        assertEquals(404, ((CubeError) p.await("onLiveFailed")[0]).code);
        assertFalse(live.stopPublishLive("rtmp://127.0.0.1:1/live/none"));
    }

    @Test
    public void playsOneViewPerUrlAndSwitchesCamera() {
        VideoView view = (VideoView) live.getLiveView("rtmp://a/live/1");
        // The same URL gives back the same view, already set to play that URL.
        assertSame(view, live.getLiveView("rtmp://a/live/1"));
        assertEquals("rtmp://a/live/1", shadowOf(view).getVideoPath());
        // Two cameras, ids 0 and 1, so switching has a camera to move to.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertTrue(live.startPublishLive(create("cam").pushUrl, new Recorder().of(LiveListener.class)));
        live.switchCamera();
        // After switching, the last camera opened is id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
