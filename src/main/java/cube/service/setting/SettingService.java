/*
 * Updates each part of Setting, adds or removes top and mute sessions by id, returns the current
 * Setting, and starts a sync. Listeners register through the same interface.
 */
package cube.service.setting;

public interface SettingService {

    public void addSettingListener(SettingListener listener);

    public void removeSettingListener(SettingListener listener);

    public void updateNotifyConfig(Setting.NotifyConfig notifyConfig);

    public void updateDisturbConfig(Setting.DisturbConfig disturbConfig);

    public void updateDeviceTokenConfig(String deviceToken);

    public void addTopSession(String sessionId);

    public void removeTopSession(String sessionId);

    public void addMuteSession(String sessionId);

    public void removeMuteSession(String sessionId);

    public Setting getSetting();

    public void syncSetting();
}
