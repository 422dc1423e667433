/*
 * Callbacks for creating and deleting live channels, starting and stopping publishing to a URL,
 * and failures.
 */
package cube.service.live;

import cube.service.common.model.CubeError;
import cube.service.live.model.LiveChannel;

public interface LiveChannelListener {

    void onCreateLiveChannel(LiveChannel channel);

    void onDeleteLiveChannel(String id);

    void onStartPublishLive(String url);

    void onStopPublishLive(String url);

    void onLiveChannelFailed(CubeError error);
}
