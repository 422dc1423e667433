package cube.service.user;

import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.util.List;

/**
 * 用户事件监听器。
 */
public interface UserListener {

    /**
     * 当前设备登录 Cube 服务成功。
     *
     * @param session
     * @param self
     */
    void onLogin(CubeSession session, User self);

    /**
     * 当前设备注销 Cube 服务成功。
     *
     * @param session
     * @param self
     */
    void onLogout(CubeSession session, User self);

    /**
     * 当前用户信息更新成功。
     *
     * @param self
     */
    void onUserUpdated(User self);

    /**
     * 当前用户信息更新失败。
     *
     * @param error
     * @param self
     */
    void onUserFailed(CubeError error, User self);

    /**
     * 当前用户的某个设备上线。
     *
     * @param device
     * @param onlineList
     * @param self
     */
    void onDeviceOnline(DeviceInfo device, List<DeviceInfo> onlineList, User self);

    /**
     * 当前用户的某个设备下线。
     *
     * @param device
     * @param onlineList
     * @param self
     */
    void onDeviceOffline(DeviceInfo device, List<DeviceInfo> onlineList, User self);
}
