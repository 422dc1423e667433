package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

/**
 * Keeps the signed-in cube id, this device's id and the resource folder in SharedPreferences.
 * The engine hands it the context at startup; before that every getter gives "".
 */
public class ApiSpUtil {

    private final static String NAME = "cube_api";

    private final static String CUBE_ID = "cubeId";

    private final static String DEVICE_ID = "deviceId";

    private final static String RESOURCE_PATH = "resourcePath";

    private static SharedPreferences sp;

    private ApiSpUtil() {
    }

    public static synchronized void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return sp == null ? "" : sp.getString(key, "");
    }

    private static void put(String key, String value) {
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public static String getCubeId() {
        return get(CUBE_ID);
    }

    public static void setCubeId(String cubeId) {
        put(CUBE_ID, cubeId);
    }

    /**
     * This device's id, made once and kept from then on.
     */
    public static synchronized String getDeviceId() {
        String id = get(DEVICE_ID);
        if (id.isEmpty() && sp != null) {
            id = UUID.randomUUID().toString();
            put(DEVICE_ID, id);
        }
        return id;
    }

    public static String getResourcePath() {
        return get(RESOURCE_PATH);
    }

    public static void setResourcePath(String path) {
        put(RESOURCE_PATH, path);
    }

    public static String getWBResourcePath() {
        return getResourcePath() + File.separator + "wb";
    }

    public static String getFileYunResourcePath() {
        return getResourcePath() + File.separator + "fileyun";
    }
}
