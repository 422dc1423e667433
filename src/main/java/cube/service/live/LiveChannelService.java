package cube.service.live;

import android.view.View;

/**
 * Channel create, delete and query return nothing. The outcomes are declared on
 * LiveChannelListener.
 */
public interface LiveChannelService {

    void addLiveChannelListener(LiveChannelListener listener);

    void removeLiveChannelListener(LiveChannelListener listener);

    /**
     * 创建直播通道。
     * @param name 通道名称。
     * @param endDate 到期时间。
     */
    void createLiveChannel(String name, String endDate);

    /**
     * 删除直播通道。
     * @param id 指定要删除通道的 ID 。
     */
    void deleteLiveChannel(String id);

    /**
     * 指定查询通道。
     * @param id 通道的 ID 。
     */
    void queryLiveChannel(String id);

    /**
     * 开始推流。
     *
     * @param pushUrl 推流的 URL 。
     * @param listener 直播监听回调。
     */
    boolean startPublishLive(String pushUrl, LiveListener listener);

    /**
     * 停止推流。
     */
    boolean stopPublishLive(String pushUrl);

    /**
     * The view that shows the local recording preview.
     */
    View getRecordView();

    /**
     * Each stream URL passed in gets its own playback view.
     */
    View getLiveView(String streamURL);

    void switchCamera();
}
