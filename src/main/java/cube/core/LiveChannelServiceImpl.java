package cube.core;

import android.view.View;
import android.widget.VideoView;

import cube.service.live.LiveChannelListener;
import cube.service.live.LiveChannelService;
import cube.service.live.LiveListener;
import cube.service.live.model.LiveChannel;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live channels, which the server keeps with their push and pull URLs. Publishing shows the camera
 * preview on the record view and tells the server that the channel is live; playing is Android's
 * VideoView on the stream's URL. The RTMP publisher and player are devices and carry no stream here.
 */
public class LiveChannelServiceImpl extends ServiceBase<LiveChannelListener> implements LiveChannelService {

    /** The channels this engine has heard of, by id. */
    private final Map<String, LiveChannel> channels = new ConcurrentHashMap<>();

    /** The listener of each push URL being published. */
    private final Map<String, LiveListener> publishing = new ConcurrentHashMap<>();

    private final Map<String, VideoView> liveViews = new ConcurrentHashMap<>();

    private CameraPreview recordView;

    public LiveChannelServiceImpl(EngineRoot engine) {
        super(engine, "live");
    }

    @Override
    public void addLiveChannelListener(LiveChannelListener listener) {
        addListener(listener);
    }

    @Override
    public void removeLiveChannelListener(LiveChannelListener listener) {
        removeListener(listener);
    }

    @Override
    public void createLiveChannel(String name, String endDate) {
        channel("live.create", json("name", name, "endDate", endDate));
    }

    @Override
    public void queryLiveChannel(String id) {
        channel("live.get", json("id", id));
    }

    /** A request whose answer is a channel, heard through onCreateLiveChannel. */
    private void channel(String action, JSONObject data) {
        request(action, data, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onLiveChannelFailed(error));
                return;
            }
            LiveChannel channel = fromJson(answer.optJSONObject("channel"), LiveChannel.class);
            this.channels.put(channel.id, channel);
            fire(l -> l.onCreateLiveChannel(channel));
        });
    }

    @Override
    public void deleteLiveChannel(String id) {
        request("live.delete", json("id", id), (answer, error) -> {
            if (error != null) {
                fire(l -> l.onLiveChannelFailed(error));
                return;
            }
            this.channels.remove(id);
            fire(l -> l.onDeleteLiveChannel(id));
        });
    }

    /**
     * Starts the camera preview and marks the channel live; false, with onLiveFailed, when the
     * push URL is of no channel this engine has heard of or the camera can't be had.
     */
    @Override
    public boolean startPublishLive(String pushUrl, LiveListener listener) {
        if (this.channels.values().stream().noneMatch(c -> pushUrl.equals(c.pushUrl))) {
            listener.onLiveFailed(error(404, "No channel for " + pushUrl));
            return false;
        }
        if (!((CameraPreview) getRecordView()).start()) {
            listener.onLiveFailed(error(500, "No camera for " + pushUrl));
            return false;
        }
        listener.onPreviewStarted();
        this.publishing.put(pushUrl, listener);
        request("live.publish", json("pushUrl", pushUrl, "live", true), (answer, error) -> {
            if (error != null) {
                ended(pushUrl);
                listener.onLiveFailed(error);
                return;
            }
            listener.onStarted();
            fire(l -> l.onStartPublishLive(pushUrl));
        });
        return true;
    }

    /** Stops publishing on the push URL; false when it was not being published. */
    @Override
    public boolean stopPublishLive(String pushUrl) {
        LiveListener listener = ended(pushUrl);
        if (listener == null) {
            return false;
        }
        request("live.publish", json("pushUrl", pushUrl, "live", false), (answer, error) -> {
            if (error != null) {
                listener.onLiveFailed(error);
                return;
            }
            listener.onStopped();
            fire(l -> l.onStopPublishLive(pushUrl));
        });
        return true;
    }

    /** Drops the push URL's publishing, and the camera preview once nothing is published. */
    private synchronized LiveListener ended(String pushUrl) {
        LiveListener listener = this.publishing.remove(pushUrl);
        if (this.publishing.isEmpty() && this.recordView != null) {
            this.recordView.stop();
        }
        return listener;
    }

    /** The camera preview that publishing shows. */
    @Override
    public synchronized View getRecordView() {
        if (this.recordView == null) {
            this.recordView = new CameraPreview(this.engine.getContext());
        }
        return this.recordView;
    }

    /** Android's VideoView playing the stream, one per URL. */
    @Override
    public View getLiveView(String streamURL) {
        return this.liveViews.computeIfAbsent(streamURL, url -> {
            VideoView view = new VideoView(this.engine.getContext());
            view.setVideoPath(url);
            view.start();
            return view;
        });
    }

    @Override
    public void switchCamera() {
        ((CameraPreview) getRecordView()).switchCamera();
    }
}
