/*
 * Callbacks for setting changes, one per part of Setting. Top and mute callbacks hand over the
 * whole current map together with the session id that changed. Separate calls report a finished
 * sync with its modify timestamp and a failure with a CubeError.
 */
package cube.service.setting;

import cube.service.common.model.CubeError;

import java.util.Map;

public interface SettingListener {

    public void onNotifyConfigUpdated(Setting.NotifyConfig notifyConfig);

    public void onDisturbConfigUpdated(Setting.DisturbConfig disturbConfig);

    public void onDeviceTokenUpdated(String deviceToken);

    public void onTopSessionAdded(Map<String, Long> topMap, String sessionId);

    public void onTopSessionRemoved(Map<String, Long> topMap, String sessionId);

    public void onMuteSessionAdded(Map<String, Long> muteMap, String sessionId);

    public void onMuteSessionRemoved(Map<String, Long> muteMap, String sessionId);

    public void onSettingSynced(Setting setting, long modifyTimestamp);

    public void onSettingFailed(CubeError error);
}
