/*
 * Defines the abstract engine contract: lifecycle (startup with an Android Context, shutdown,
 * isStarted), debug and configuration settings, engine listeners, and getters for the session,
 * engine state, device data and the feature services. Callers reach one shared instance through
 * getInstance, which is built by CubeEngineAgent the first time it is asked for. The engine's
 * behaviour comes from whatever concrete subclass CubeEngineAgent creates; this class only fixes
 * the methods that subclass must provide.
 */
package cube.service;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.core.CubeEngineAgent;
import cube.service.call.CallService;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.conference.ConferenceService;
import cube.service.contact.ContactService;
import cube.service.device.DeviceService;
import cube.service.file.FileManagerService;
import cube.service.group.GroupService;
import cube.service.instruction.InstructionService;
import cube.service.live.LiveChannelService;
import cube.service.media.MediaService;
import cube.service.message.MessageService;
import cube.service.recent.RecentSessionService;
import cube.service.setting.SettingService;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.user.UserService;
import cube.service.user.model.Location;
import cube.service.whiteboard.WhiteboardService;

/**
 * The instance that CubeEngineAgent builds must extend this class, because the cast in
 * createCubeEngine fails for any other type.
 */
public abstract class CubeEngine {

    /**
     * Holder class: INSTANCE is created only when this nested class is first initialized, which
     * happens on the first getInstance call. It does not happen when CubeEngine itself is loaded.
     */
    private static class EngineHolder {
        /**
         * Class initialization runs once, so if creation fails and null is stored here, the null
         * stays and later getInstance calls do not retry.
         */
        private final static CubeEngine INSTANCE = CubeEngineAgent.createCubeEngine();
    }

    /**
     * Protected so the class can be built only by subclasses and by code in this package, not by
     * outside callers.
     */
    protected CubeEngine() {}

    /**
     * May return null when the reflective creation failed, so callers that need the engine should
     * check the result.
     */
    public static CubeEngine getInstance() {
        // The first access here triggers EngineHolder's initialization and so the call to
        // CubeEngineAgent.createCubeEngine.
        return EngineHolder.INSTANCE;
    }

    /**
     * 添加引擎监听器。
     *
     * @param listener
     */
    public abstract void addCubeEngineListener(CubeEngineListener listener);

    /**
     * 移除引擎监听器。
     *
     * @param listener
     */
    public abstract void removeCubeEngineListener(CubeEngineListener listener);

    /**
     * 启动引擎。
     *
     * @param context
     * @return
     */
    public abstract boolean startup(@NonNull Context context);

    /**
     * 停止引擎。
     */
    public abstract void shutdown();

    /**
     * 引擎是否启动成功。
     * @return
     */
    public abstract boolean isStarted();

    /**
     * 是否打印调试日志。
     *
     * @param isDebug
     */
    public abstract void setDebug(boolean isDebug);

    /**
     * 设置参数。
     *
     * @param key
     * @param value
     */
    public abstract void setCubeConfig(@NonNull String key, @NonNull String value);

    /**
     * 设置参数。
     *
     * @param cubeConfig
     */
    public abstract void setCubeConfig(@NonNull CubeConfig cubeConfig);

    /**
     * 获取参数。
     *
     * @return
     */
    public abstract CubeConfig getCubeConfig();

    /**
     * 获取会话。
     *
     * @return
     */
    public abstract CubeSession getSession();

    /**
     * 获取 Cube 引擎状态。
     *
     * @return
     */
    public abstract CubeState getCubeEngineState();

    /**
     * 获取用户服务。
     *
     * @return
     */
    public abstract UserService getUserService();

    /**
     * 获取通话服务。
     *
     * @return
     */
    public abstract CallService getCallService();

    /**
     * 获取消息服务。
     *
     * @return
     */
    public abstract MessageService getMessageService();

    /**
     * 获取最近会话服务。
     *
     * @return
     */
    public abstract RecentSessionService getRecentSessionService();

    /**
     * 获取群组服务。
     *
     * @return
     */
    public abstract GroupService getGroupService();

    /**
     * 获取媒体服务。
     *
     * @return
     */
    public abstract MediaService getMediaService();

    /**
     * 获取会议服务。
     *
     * @return
     */
    public abstract ConferenceService getConferenceService();

    /**
     * 获取白板服务。
     *
     * @return
     */
    public abstract WhiteboardService getWhiteboardService();

    /**
     * 获取直播频道服务。
     *
     * @return
     */
    public abstract LiveChannelService getLiveChannelService();

    /**
     * 获取指令服务。
     *
     * @return
     */
    public abstract InstructionService getInstructionService();

    /**
     * 获取共享桌面服务。
     *
     * @return
     */
    public abstract ShareDesktopService getShareDesktopService();

    /**
     * 获取文件管理服务。
     *
     * @return
     */
    public abstract FileManagerService getFileManagerService();

    /**
     * 获取联系人服务。
     *
     * @return
     */
    public abstract ContactService getContactService();

    /**
     * 获取配置服务。
     *
     * @return
     */
    public abstract SettingService getSettingService();

    /**
     * 获取设备服务。
     *
     * @return
     */
    public abstract DeviceService getDeviceService();

    /**
     * 获取设备信息。
     * @return
     */
    public abstract DeviceInfo getDeviceInfo();

    /**
     * 获取上下文。
     *
     * @return
     */
    public abstract Context getContext();

    /**
     * 获取位置信息。
     *
     * @return
     */
    public abstract Location getLocation();

}
