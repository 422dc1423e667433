/*
 * Callbacks tracking one live publish: preview, start, stop, bitrate updates and failure.
 */
package cube.service.live;

import cube.service.common.model.CubeError;

public interface LiveListener {

    void onPreviewStarted();

    void onStarted();

    void onStopped();

    void onBitrateUpdate(long bitrate);

    void onLiveFailed(CubeError error);
}
