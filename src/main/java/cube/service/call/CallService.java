package cube.service.call;

import android.view.View;

/**
 * Call service.
 */
public interface CallService {

    /**
     * CallExtListener instances can be registered here as well, since they extend CallListener
     * with events from other devices.
     */
    public void addCallListener(CallListener listener);

    public void removeCallListener(CallListener listener);

    /**
     * 发起通话。
     *
     * @param peerCubeId Peer 的 CubeId。
     */
    public boolean makeCall(String peerCubeId, boolean enableAudio);

    /**
     * 应答通话。
     *
     * @param peerCubeId Peer 的 CubeId。
     * @return 如果成功返回 {@code true} ；否则返回 {@code false} 。
     */
    public boolean answerCall(String peerCubeId);

    /**
     * 终止通话。
     *
     * @param peerCubeId Peer 的 CubeId。
     */
    public boolean terminateCall(String peerCubeId);

    public View getLocalView();

    public View getRemoteView();

}
