package cube.service.user;

import android.support.annotation.NonNull;

import cube.service.common.CubeCallback;
import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.util.List;

/**
 * 用户服务。
 */
public interface UserService {

    /**
     * 添加用户事件监听器。
     *
     * @param listener
     */
    void addUserListener(UserListener listener);

    /**
     * 移除用户事件监听器。
     *
     * @param listener
     */
    void removeUserListener(UserListener listener);

    /**
     * 服务登录。
     *
     * @param account
     * @param password
     */
    void login(@NonNull String account, @NonNull String password);

    /**
     * 服务登录。
     *
     * @param appId
     * @param appKey
     * @param cubeId
     */
    void login(@NonNull String appId, @NonNull String appKey, String cubeId);

    /**
     * 更新用户自身资料。
     *
     * @param user
     */
    void update(User user);

    /**
     * 获取当前在线的设备列表。
     *
     * @param deviceId
     * @param callback
     */
    void queryOnlineDevice(String deviceId, CubeCallback<List<DeviceInfo>> callback);

    /**
     * 查询在线指定设备状态。
     *
     * @param deviceId
     * @param callback
     */
    void queryOnlineDeviceById(String deviceId, CubeCallback<DeviceInfo> callback);

    /**
     * 登出服务器。
     */
    void logout();
}
