package cube.core;

import com.google.gson.Gson;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;
import cube.utils.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * What every service of an engine shares: its engine (never the singleton), its listeners, the
 * notices of its action areas, the engine's lifecycle, and reading the server's JSON.
 *
 * @param <L> the service's listener type
 */
public abstract class ServiceBase<L> {

    protected final static Gson GSON = new Gson();

    protected final EngineRoot engine;

    protected final List<L> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param areas the action areas ("group" for "group.create") whose notices this service hears;
     *              several services may hear one area
     */
    protected ServiceBase(EngineRoot engine, String... areas) {
        this.engine = engine;
        engine.register(this, areas);
    }

    protected boolean addListener(L listener) {
        return listener != null && !this.listeners.contains(listener) && this.listeners.add(listener);
    }

    protected boolean removeListener(L listener) {
        return this.listeners.remove(listener);
    }

    /** A notice of one of this service's areas, on the connection's reader thread. */
    protected void onNotice(String action, JSONObject data) {
    }

    /** The engine has started and is connected. */
    protected void onStarted() {
    }

    /** The engine stopped or its connection was lost. */
    protected void onStopped() {
    }

    /** The user signed in. */
    protected void onLogin() {
    }

    /** The user signed out. */
    protected void onLogout() {
    }

    protected void request(String action, JSONObject data, Connection.Callback callback) {
        this.engine.request(action, data, callback);
    }

    /**
     * Sends a request whose answer is read into type and handed to callback; a refusal goes to
     * callback's onFailed.
     */
    protected <T> void request(String action, JSONObject data, Type type, CubeCallback<T> callback) {
        request(action, data, (answer, error) -> {
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onFailed(error);
            } else {
                callback.onSucceed(fromJson(answer, type));
            }
        });
    }

    /**
     * Calls each listener: the Ext listener's "...Other" form when the notice's operator is the
     * signed-in user on another device, the plain form otherwise.
     */
    @SuppressWarnings("unchecked")
    protected <E extends L> void fire(JSONObject notice, Class<E> extType, Consumer<L> plain, Consumer<E> other) {
        boolean byOtherDevice = isOtherDevice(notice);
        for (L l : this.listeners) {
            try {
                if (byOtherDevice && extType.isInstance(l)) {
                    other.accept((E) l);
                } else {
                    plain.accept(l);
                }
            } catch (RuntimeException e) {
                LogUtil.e("ServiceBase", "a listener failed: " + e.getMessage(), e);
            }
        }
    }

    /** Calls every listener alike. */
    protected void fire(Consumer<L> call) {
        for (L l : this.listeners) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                LogUtil.e("ServiceBase", "a listener failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Whether the notice's operator is the signed-in user acting on another of its devices.
     */
    protected boolean isOtherDevice(JSONObject notice) {
        JSONObject op = notice == null ? null : notice.optJSONObject("operator");
        if (op == null) {
            return false;
        }
        String self = this.engine.getSession().user.cubeId;
        return self != null && self.equals(op.optString("cubeId"))
                && !this.engine.getDeviceId().equals(op.optString("deviceId"));
    }

    /** The notice's operator as a User, or null. */
    protected User operator(JSONObject notice) {
        return userOf(notice.optJSONObject("operator"));
    }

    protected static User userOf(JSONObject json) {
        return json == null ? null : GSON.fromJson(json.toString(), User.class);
    }

    protected static List<User> usersOf(JSONArray array) {
        List<User> users = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            users.add(userOf(array.optJSONObject(i)));
        }
        return users;
    }

    /** Reads a JSONObject or JSONArray into type; null stays null. */
    protected static <T> T fromJson(Object json, Type type) {
        return json == null ? null : GSON.fromJson(json.toString(), type);
    }

    /** Writes a model as the JSON object that the server reads. */
    protected static JSONObject toJson(Object model) {
        try {
            return new JSONObject(GSON.toJson(model));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON object from name and value pairs; a Collection becomes an array. */
    protected static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object v = pairs[i + 1];
                json.put((String) pairs[i], v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    protected static CubeError error(int code, String desc) {
        return new CubeError(code, desc);
    }
}
