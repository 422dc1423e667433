package cube.service.common;

/**
 * Cube 引擎状态码。
 */
public enum CubeState {

    /**
     * 引擎启动完成，正在建立会话。
     */
    START,


    /**
     * 引擎进入暂停模式。用户处于挂起状态，
     * 此时会话和引擎仍然开启。
     */
    PAUSE,


    /**
     * 引擎初始化完成并准备就绪。
     */
    READY,


    /**
     * 引擎处于业务繁忙状态。
     */
    BUSY,


    /**
     * 引擎已关闭。
     */
    STOP
}
