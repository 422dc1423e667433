package cube.core;

import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.model.CubeConfig;
import cube.service.user.UserListener;
import cube.stub.CubeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a stand-in server on a free loopback port for each test, and engines signed in to
 * it as the app would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CubeTestBase {

    protected CubeServer server;

    private final List<CubeEngine> engines = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        this.server = CubeServer.start(0);
    }

    @After
    public void stopAll() {
        for (CubeEngine e : this.engines) {
            e.shutdown();
        }
        this.server.stop();
    }

    /** A started engine pointed at the stand-in, not yet signed in. */
    protected CubeEngine startedEngine() {
        CubeEngine engine = CubeEngineAgent.createCubeEngine();
        CubeConfig config = new CubeConfig();
        config.host = "127.0.0.1";
        config.port = this.server.getPort();
        engine.setCubeConfig(config);
        this.engines.add(engine);
        assertTrue(engine.startup(RuntimeEnvironment.getApplication()));
        return engine;
    }

    /** A started engine signed in as cubeId. */
    protected CubeEngine signedIn(String cubeId) {
        CubeEngine engine = startedEngine();
        Recorder r = new Recorder();
        UserListener l = r.of(UserListener.class);
        engine.getUserService().addUserListener(l);
        engine.getUserService().login(cubeId, "secret");
        r.await("onLogin");
        engine.getUserService().removeUserListener(l);
        return engine;
    }
}
