package cube.service.common;

import cube.service.common.model.CubeError;

/**
 * Engine lifecycle events; onFailed reports startup errors, while state changes arrive through
 * onStateChange.
 */
public interface CubeEngineListener {

    /**
     * 引擎已启动。
     */
    public void onStarted();

    /**
     * 状态改变通知。
     *
     * @param state 引擎状态。
     */
    public void onStateChange(CubeState state);

    /**
     * 引擎已停止。
     */
    public void onStopped();

    /**
     * 引擎启动错误通知。
     *
     * @param error 错误代码。
     */
    public void onFailed(CubeError error);
}
