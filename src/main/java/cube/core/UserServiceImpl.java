/*
 * Signs the user in and out, keeps the session's user and state, and reports the user's devices.
 * Login and logout change the engine's shared CubeSession in place. They then call onLogin or
 * onLogout on every service the engine holds, and only after that tell this service's listeners,
 * so the other services react to the new session first. Profile changes, whether from this
 * device's answer or from a "user.updated" notice, replace session.user. Device lists are read
 * from the server's JSON with a Gson type token.
 */
package cube.core;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserListener;
import cube.service.user.UserService;
import cube.service.user.UserState;
import cube.service.user.model.User;
import cube.utils.ApiSpUtil;

import org.json.JSONObject;

import java.util.List;

/**
 * Signs the user in and out, keeps the profile, and tells of the user's other devices.
 */
public class UserServiceImpl extends ServiceBase<UserListener> implements UserService {

    /**
     * A TypeToken keeps the element type that erasure drops, so Gson builds DeviceInfo objects
     * rather than maps.
     */
    private final static java.lang.reflect.Type DEVICES = new TypeToken<List<DeviceInfo>>() { }.getType();

    public UserServiceImpl(EngineRoot engine) {
        super(engine, "user");
    }

    @Override
    public void addUserListener(UserListener listener) {
        addListener(listener);
    }

    @Override
    public void removeUserListener(UserListener listener) {
        removeListener(listener);
    }

    @Override
    public void login(@NonNull String account, @NonNull String password) {
        // Both sign-in forms add this device's info as a nested JSON object and share one request
        // path.
        login(json("account", account, "password", password, "device", toJson(this.engine.getDeviceInfo())));
    }

    @Override
    public void login(@NonNull String appId, @NonNull String appKey, String cubeId) {
        login(json("appId", appId, "appKey", appKey, "cubeId", cubeId, "device", toJson(this.engine.getDeviceInfo())));
    }

    private void login(JSONObject data) {
        CubeSession session = this.engine.getSession();
        // Set before sending, so the state reads LoginProgress while the request is out; a refusal
        // turns it into LoginFailed, and the listeners get the session's user as it was.
        session.userState = UserState.LoginProgress;
        request("user.login", data, (answer, error) -> {
            if (error != null) {
                session.userState = UserState.LoginFailed;
                fire(l -> l.onUserFailed(error, session.user));
                return;
            }
            // The answer's user becomes the session user before any service's onLogin runs, so
            // code that reads session.user.cubeId, as isOtherDevice does, sees the new user.
            session.user = userOf(answer.optJSONObject("user"));
            session.userState = UserState.LoginSucceed;
            ApiSpUtil.setCubeId(session.user.cubeId);
            for (ServiceBase<?> s : this.engine.getServices()) {
                s.onLogin();
            }
            fire(l -> l.onLogin(session, session.user));
        });
    }

    @Override
    public void update(User user) {
        request("user.update", json("user", toJson(user)), (answer, error) -> {
            if (error != null) {
                fire(l -> l.onUserFailed(error, this.engine.getSession().user));
                return;
            }
            User updated = userOf(answer.optJSONObject("user"));
            // The whole session user is replaced with the server's version, not with the object
            // that was passed in.
            this.engine.getSession().user = updated;
            fire(l -> l.onUserUpdated(updated));
        });
    }

    @Override
    public void queryOnlineDevice(String deviceId, CubeCallback<List<DeviceInfo>> callback) {
        // Asks for all of the user's online devices; the callback gets them as DeviceInfo objects,
        // or null when the answer has no "devices".
        request("user.devices", null, (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
            } else {
                callback.onSucceed(fromJson(answer.optJSONArray("devices"), DEVICES));
            }
        });
    }

    @Override
    public void queryOnlineDeviceById(String deviceId, CubeCallback<DeviceInfo> callback) {
        queryOnlineDevice(deviceId, new CubeCallback<List<DeviceInfo>>() {
            @Override
            public void onSucceed(List<DeviceInfo> devices) {
                // Scans the full list for a matching id: asking for "d2" among "d1" and "d2"
                // succeeds with d2, while an empty list ends in a 404 failure.
                for (DeviceInfo d : devices) {
                    if (d.getDeviceId().equals(deviceId)) {
                        callback.onSucceed(d);
                        return;
                    }
                }
                callback.onFailed(new CubeError(404, "Device " + deviceId + " is not online"));
            }

            @Override
            public void onFailed(CubeError error) {
                callback.onFailed(error);
            }
        });
    }

    @Override
    public void logout() {
        CubeSession session = this.engine.getSession();
        // Taken before the request because the callback replaces session.user, and the listeners
        // are told who signed out.
        User self = session.user;
        request("user.logout", null, (answer, error) -> {
            // Runs whether or not the server refused, so even a refused logout resets the session
            // and every service on this device.
            session.user = new User();
            session.userState = UserState.None;
            for (ServiceBase<?> s : this.engine.getServices()) {
                s.onLogout();
            }
            fire(l -> l.onLogout(session, self));
        });
    }

    @Override
    protected void onStopped() {
        // Only the state is reset when the engine stops; session.user is kept.
        this.engine.getSession().userState = UserState.None;
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        User self = this.engine.getSession().user;
        // Both device fields are read for every action; fromJson leaves them null when the notice
        // lacks them, as a "user.updated" notice may.
        List<DeviceInfo> online = fromJson(data.optJSONArray("devices"), DEVICES);
        DeviceInfo device = fromJson(data.optJSONObject("device"), DeviceInfo.class);
        switch (action) {
            case "user.deviceOnline":
                fire(l -> l.onDeviceOnline(device, online, self));
                break;
            case "user.deviceOffline":
                fire(l -> l.onDeviceOffline(device, online, self));
                break;
            case "user.updated":
                User updated = userOf(data.optJSONObject("user"));
                this.engine.getSession().user = updated;
                fire(l -> l.onUserUpdated(updated));
                break;
            default:
                break;
        }
    }
}
