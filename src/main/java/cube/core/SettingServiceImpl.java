/*
 * Keeps this device's copy of the user's settings in step with the server. Every public change
 * goes through change(), which sends a setting request and, on success, hands the answer to
 * onNotice under the matching notice name. So an answer to this device's request and a notice of a
 * change made on another device update the copy and reach listeners along one path. A refusal only
 * tells listeners through onSettingFailed. Signing out replaces the copy with a new, empty one.
 */
package cube.core;

import cube.service.setting.Setting;
import cube.service.setting.SettingListener;
import cube.service.setting.SettingService;
import cube.service.setting.model.MuteSetting;
import cube.service.setting.model.SettingData;
import cube.service.setting.model.TopSetting;

import org.json.JSONObject;

/**
 * Keeps this device's copy of the user's Setting: each change goes to the server, and the answer,
 * or the notice of a change made on another device, updates the copy and tells the listeners.
 */
public class SettingServiceImpl extends ServiceBase<SettingListener> implements SettingService {

    /**
     * Volatile so that getSetting on any thread sees the object that onNotice or onLogout last
     * stored; a sync replaces this object, while the other notices change fields of the current
     * one in place.
     */
    private volatile Setting setting = new Setting();

    public SettingServiceImpl(EngineRoot engine) {
        // Registers for the "setting" area, so notices such as "setting.topAdded" arrive in
        // onNotice.
        super(engine, "setting");
    }

    @Override
    public void addSettingListener(SettingListener listener) {
        addListener(listener);
    }

    @Override
    public void removeSettingListener(SettingListener listener) {
        removeListener(listener);
    }

    @Override
    public void updateNotifyConfig(Setting.NotifyConfig notifyConfig) {
        change("setting.updateNotify", "setting.notifyUpdated", json("notify", toJson(notifyConfig)));
    }

    @Override
    public void updateDisturbConfig(Setting.DisturbConfig disturbConfig) {
        change("setting.updateDisturb", "setting.disturbUpdated", json("disturb", toJson(disturbConfig)));
    }

    @Override
    public void updateDeviceTokenConfig(String deviceToken) {
        change("setting.updateDeviceToken", "setting.deviceTokenUpdated", json("deviceToken", deviceToken));
    }

    @Override
    public void addTopSession(String sessionId) {
        change("setting.addTop", "setting.topAdded", json("top", sessionId));
    }

    @Override
    public void removeTopSession(String sessionId) {
        change("setting.removeTop", "setting.topRemoved", json("top", sessionId));
    }

    @Override
    public void addMuteSession(String sessionId) {
        change("setting.addMute", "setting.muteAdded", json("mute", sessionId));
    }

    @Override
    public void removeMuteSession(String sessionId) {
        change("setting.removeMute", "setting.muteRemoved", json("mute", sessionId));
    }

    @Override
    public Setting getSetting() {
        return this.setting;
    }

    @Override
    public void syncSetting() {
        // Sends no data; the answer is read as a "setting.synced" notice, which swaps in the
        // server's whole Setting.
        change("setting.sync", "setting.synced", null);
    }

    /** Sends a request whose answer is read as the notice of that name. */
    private void change(String action, String notice, JSONObject data) {
        // The answer is handled exactly like a notice's data: addTopSession("s1") sends
        // {"top":"s1"} as "setting.addTop", and its answer goes to onNotice as "setting.topAdded".
        request(action, data, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onSettingFailed(error));
            } else {
                onNotice(notice, answer);
            }
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        Setting s = this.setting;
        // An answer or notice without updateTime keeps the old time; for a sync this write lands
        // on the old object, which the synced case then replaces.
        s.updateTime = data.optLong("updateTime", s.updateTime);
        switch (action) {
            case "setting.notifyUpdated":
                Setting.NotifyConfig notify = fromJson(data.optJSONObject("notify"), Setting.NotifyConfig.class);
                s.notify = notify;
                fire(l -> l.onNotifyConfigUpdated(notify));
                break;
            case "setting.disturbUpdated":
                Setting.DisturbConfig disturb = fromJson(data.optJSONObject("disturb"), Setting.DisturbConfig.class);
                s.disturb = disturb;
                fire(l -> l.onDisturbConfigUpdated(disturb));
                break;
            case "setting.deviceTokenUpdated":
                String token = data.optString("deviceToken");
                s.deviceToken = token;
                fire(l -> l.onDeviceTokenUpdated(token));
                break;
            case "setting.topAdded":
            case "setting.topRemoved":
                // Top and mute answers carry the whole map rather than one entry, so the copy
                // takes the server's map and listeners get both the map and the one session that
                // changed.
                TopSetting top = fromJson(data, TopSetting.class);
                s.topMap = top.topMap;
                fire(action.equals("setting.topAdded") ? l -> l.onTopSessionAdded(top.topMap, top.top)
                        : l -> l.onTopSessionRemoved(top.topMap, top.top));
                break;
            case "setting.muteAdded":
            case "setting.muteRemoved":
                MuteSetting mute = fromJson(data, MuteSetting.class);
                s.muteMap = mute.muteMap;
                fire(action.equals("setting.muteAdded") ? l -> l.onMuteSessionAdded(mute.muteMap, mute.mute)
                        : l -> l.onMuteSessionRemoved(mute.muteMap, mute.mute));
                break;
            case "setting.synced":
                SettingData synced = fromJson(data, SettingData.class);
                // Replaces the object itself, so a caller that still holds the Setting from an
                // earlier getSetting keeps the old values.
                this.setting = synced.setting;
                fire(l -> l.onSettingSynced(synced.setting, synced.updateTime));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onLogout() {
        // The next user's copy starts empty until a sync or a change arrives.
        this.setting = new Setting();
    }
}
