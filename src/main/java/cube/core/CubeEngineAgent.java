/*
 * Builds the engine by reflection, loading the class cube.core.EngineRoot by name and creating it
 * through its no-argument constructor, then returning it as a CubeEngine.
 */
package cube.core;

import cube.service.CubeEngine;
import cube.utils.log.LogUtil;

/**
 * 代理。
 */
public class CubeEngineAgent {

    private final static String TAG = "CubeEngineAgent";

    private CubeEngineAgent() {
        throw new UnsupportedOperationException("u can't instantiate CubeEngineAgent.");
    }

    public static CubeEngine createCubeEngine() {
        try {
            Class engineRootClazz = Class.forName("cube.core.EngineRoot");
            return (CubeEngine)engineRootClazz.newInstance();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        }
    }

}
